/*
 * Renders a sticker-pack gift attachment in the message list as a large image, an optional caption
 * taken from the message text, a button and a time label. createView inflates the layout, styles
 * the image and attaches tap and long-press handlers to both the image and the button. Both views
 * report the same attach to the listener. bind copies the message, forwarded message, attach and
 * listener into fields that those handlers read, then fills in the image, caption and time.
 * createView must come before bind, since bind uses the views and the emoji helper that createView
 * sets up.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.vk.core.extensions.ViewExtKt;
import com.vk.emoji.EmojiManager;
import com.vk.im.engine.models.attaches.AttachGiftStickersProduct;
import com.vk.im.engine.models.messages.FwdMsg;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.engine.models.messages.MsgFromUser;
import com.vk.im.ui.R;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs;
import com.vk.im.ui.drawables.GiftFillerDrawable;
import com.vk.im.ui.drawables.PlaceholderDrawable;
import com.vk.im.ui.views.FrescoImageView;

public final class GiftStickersLargePart extends EntryRenderer {
    private FrescoImageView image;
    private TextView description;
    private Button button;
    private TextView time;

    private AdapterListener listener;
    private Msg msg;
    private FwdMsg fwdMsg;
    private AttachGiftStickersProduct attach;
    /**
     * Obtained once in createView and reused on each bind to run replaceEmoji over the message
     * text.
     */
    private EmojiManager emojiHelper;

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup root) {
        Context ctx = root.getContext();

        View view = inflater.inflate(R.layout.vkim_msg_part_gift_stickers_large, root, false);

        image = (FrescoImageView) view.findViewById(R.id.image);
        description = (TextView) view.findViewById(R.id.description);
        button = (Button) view.findViewById(R.id.button);
        time = (TextView) view.findViewById(R.id.time);

        emojiHelper = EmojiManager.getInstance(ctx);

        int cornerRadius = ctx.getResources().getDimensionPixelSize(R.dimen.vkim_msg_part_corner_radius_small);
        image.setCornerRadius(cornerRadius);
        image.setPlaceholder(new PlaceholderDrawable(ctx, cornerRadius));
        // Besides the placeholder and corners, the image gets a background fill drawable built
        // with the same corner radius.
        image.setBgFillDrawable(new GiftFillerDrawable(ctx, cornerRadius));

        ViewExtKt.setClickListener(image, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAttachClick(msg, fwdMsg, attach);
                }
            }
        });

        // Returns true only when a listener is present; otherwise false leaves the long press
        // unconsumed.
        image.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onAttachLongClick(msg, fwdMsg, attach);
                    return true;
                }
                return false;
            }
        });

        // The button reports a tap as the same attach click the image reports, and its long press
        // below does the same.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAttachClick(msg, fwdMsg, attach);
                }
            }
        });

        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onAttachLongClick(msg, fwdMsg, attach);
                    return true;
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public final void bind(MsgPartBindArgs currentBindArgs) {
        this.msg = currentBindArgs.msg;
        this.fwdMsg = currentBindArgs.fwdMsg;
        this.attach = (AttachGiftStickersProduct) currentBindArgs.attach;
        this.listener = currentBindArgs.listener;

        image.setRemoteImage(attach.getImages());

        // Assumes the bound message is a MsgFromUser; any other message type makes this cast
        // throw.
        String text = ((MsgFromUser) msg).getText();
        // Null or empty text hides the caption: "" gives GONE and "hi" gives VISIBLE. The text is
        // set in both cases, so a hidden caption still holds the current value.
        description.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        description.setText(emojiHelper.replaceEmoji((CharSequence) text));

        bindTimeText(currentBindArgs, time);
    }
}
