/*
 * Renders a market attach as a compact two-row entry with a title and subtitle in a message list.
 * createView inflates the view, installs the click and long-click listeners, and loads the emoji
 * manager plus two resource strings. bind stores the message, forwarded message, attach and
 * listener, picks the title and subtitle text, and binds the time. The click handlers read the
 * stored fields when they fire, so after a rebind they report the new message and attach. bind
 * depends on createView having run first.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.core.extensions.ViewExtKt;
import com.vk.emoji.EmojiManager;
import com.vk.im.engine.models.attaches.AttachMarket;
import com.vk.im.engine.models.messages.FwdMsg;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.ui.ResourceIds;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs;
import com.vk.im.ui.views.msg.MsgPartIconTwoRowView;

public final class MarketSmallPart extends EntryRenderer {

    private EmojiManager emojiProcessor;
    private MsgPartIconTwoRowView iconTwoRowView;

    @Nullable
    private String linkText;

    @Nullable
    private String marketDesc;

    @Nullable
    private AdapterListener listener;

    @Nullable
    private Msg msg;

    @Nullable
    private FwdMsg fwdMsg;

    @Nullable
    private AttachMarket attach;

    @NonNull
    @Override
    public View createView(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        Context context = parent.getContext();
        Resources resources = context.getResources();

        iconTwoRowView = (MsgPartIconTwoRowView) inflater.inflate(ResourceIds.LayoutIds.vkim_msg_part_market_small, parent, false);

        ViewExtKt.setClickListener(iconTwoRowView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onAttachClick(msg, fwdMsg, attach);
            }
        });
        iconTwoRowView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returns false when no listener is bound, so the long click is left unconsumed.
                if (listener != null) {
                    listener.onAttachLongClick(msg, fwdMsg, attach);
                    return true;
                }

                return false;
            }
        });

        emojiProcessor = EmojiManager.getInstance(context);

        linkText = resources.getString(ResourceIds.StringRes2.vkim_msg_link_single);
        marketDesc = resources.getString(ResourceIds.StringRes2.vkim_msg_list_market_desc);

        return iconTwoRowView;
    }

    @Override
    public void bind(@NonNull MsgPartBindArgs args) {
        msg = args.msg;
        fwdMsg = args.fwdMsg;
        // Any attach that is not an AttachMarket makes this cast throw.
        attach = (AttachMarket) args.attach;
        listener = args.listener;

        // With no title, the market description becomes the title and the single-link string
        // becomes the subtitle. With a title, the emoji-processed title goes on top and the market
        // description moves down to the subtitle. For example, an empty title shows the
        // description above the link text.
        if (TextUtils.isEmpty(attach.getTitle())) {
            iconTwoRowView.setTitleText(marketDesc);
            iconTwoRowView.setSubtitleText(linkText);
        } else {
            iconTwoRowView.setTitleText(emojiProcessor.replaceEmoji((CharSequence) attach.getTitle()));
            iconTwoRowView.setSubtitleText(marketDesc);
        }

        bindTimeText(args, iconTwoRowView);
    }

}
