/*
 * Renders a simple gift attachment as a rounded remote image, with the message text as an optional
 * caption and the time line. createView fixes the image radius, placeholder and background filler
 * once, using the same small radius for all three, and wires the tap handlers to the image alone.
 * bind stores the entry state those handlers read and refreshes the image and caption.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.core.extensions.ViewExtKt;
import com.vk.emoji.EmojiManager;
import com.vk.im.engine.models.attaches.AttachGiftSimple;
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

public final class GiftSimpleMsgPart extends EntryRenderer {
    private AdapterListener listener;
    private Msg msg;
    private FwdMsg fwdMsg;
    /**
     * Set on each bind; the image click handlers read them at tap time.
     */
    private AttachGiftSimple attach;

    private FrescoImageView imageView;
    private TextView descriptionView;
    private TextView timeView;

    private EmojiManager emojiManager;

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup parent) {
        Context context = parent.getContext();
        View root = inflater.inflate(R.layout.vkim_msg_part_gift_simple_large, parent, false);

        // UI
        imageView = root.findViewById(R.id.image);
        descriptionView = root.findViewById(R.id.description);
        timeView = root.findViewById(R.id.time);

        // Emoji
        emojiManager = EmojiManager.getInstance(context);

        // Image
        Resources res = context.getResources();
        // One radius value is shared by the image, its placeholder and the filler drawable so that
        // their corners line up; unlike the preview parts, it never changes from entry to entry.
        int r = res.getDimensionPixelSize(R.dimen.vkim_msg_part_corner_radius_small);
        imageView.setCornerRadius(r);
        imageView.setPlaceholder(new PlaceholderDrawable(context, r));
        imageView.setBgFillDrawable(new GiftFillerDrawable(context, r));

        // UI
        ViewExtKt.setClickListener(imageView, new View.OnClickListener() {
            // The handlers sit on the image, so taps on the caption or the time line do not reach
            // the listener.
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAttachClick(msg, fwdMsg, attach);
                }
            }
        });
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onAttachLongClick(msg, fwdMsg, attach);
                    return true;
                } else {
                    return false;
                }
            }
        });
        return root;
    }

    @Override
    public final void bind(MsgPartBindArgs args) {
        listener = args.listener;
        msg = args.msg;
        fwdMsg = args.fwdMsg;
        // The args must carry an AttachGiftSimple; afterwards only a remote image is set, never a
        // local one.
        attach = (AttachGiftSimple) args.attach;

        // Image
        imageView.setRemoteImage(attach.getImages());

        // Description
        String text = ((MsgFromUser) msg).getText();
        // The text comes from casting msg to MsgFromUser, so any other message type throws
        // ClassCastException. Null or empty text hides the caption, and the text is set either way
        // with emoji replaced.
        descriptionView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        descriptionView.setText(emojiManager.replaceEmoji((CharSequence) text));

        // Details
        bindTimeText(args, timeView);
    }
}
