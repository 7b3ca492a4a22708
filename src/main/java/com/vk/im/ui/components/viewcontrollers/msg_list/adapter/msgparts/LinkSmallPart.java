/*
 * Renders a link attachment in compact form: a two-row view with the link title on top, a path
 * taken from the URL below, and a time label. createView inflates the row view, attaches tap and
 * long-press handlers, and loads the emoji helper and the default title. bind stores the message,
 * forwarded message, attach and listener for those handlers, then fills in both rows.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.core.extensions.ViewExtKt;
import com.vk.emoji.EmojiManager;
import com.vk.im.engine.models.attaches.AttachLink;
import com.vk.im.engine.models.messages.FwdMsg;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.ui.R;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs;
import com.vk.im.ui.formatters.UrlPathParser;
import com.vk.im.ui.views.msg.MsgPartIconTwoRowView;

/**
 * Отображение прикрепленных ссылок в короткой форме
 */
public final class LinkSmallPart extends EntryRenderer {
    private MsgPartIconTwoRowView iconRowView;
    /**
     * Used as the title when the link's own title is null or empty.
     */
    private String defaultTitle;

    private AdapterListener listener;
    private Msg msg;
    private FwdMsg fwdMsg;
    private AttachLink attach;

    private EmojiManager emojiHelper;
    /**
     * Reused for every bind and cleared before each use, so the subtitle holds only the current
     * URL's path.
     */
    private StringBuilder subtitleBuilder = new StringBuilder();

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup root) {
        Context ctx = root.getContext();
        Resources res = ctx.getResources();

        iconRowView = (MsgPartIconTwoRowView) inflater.inflate(R.layout.vkim_msg_part_link_small, root, false);
        ViewExtKt.setClickListener(iconRowView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAttachClick(msg, fwdMsg, attach);
                }
            }
        });
        // Returns true only when a listener took the long press; otherwise the event is left
        // unconsumed.
        iconRowView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onAttachLongClick(msg, fwdMsg, attach);
                    return true;
                }
                return false;
            }
        });

        emojiHelper = EmojiManager.getInstance(ctx);
        defaultTitle = res.getString(R.string.vkim_msg_link_single);
        return iconRowView;
    }

    @Override
    public final void bind(MsgPartBindArgs currentBindArgs) {
        listener = currentBindArgs.listener;
        msg = currentBindArgs.msg;
        fwdMsg = currentBindArgs.fwdMsg;
        attach = (AttachLink) currentBindArgs.attach;

        // An empty title shows defaultTitle, while a non-empty one goes through replaceEmoji
        // first.
        if (TextUtils.isEmpty(attach.getTitle())) {
            iconRowView.setTitleText(defaultTitle);
        } else {
            iconRowView.setTitleText(emojiHelper.replaceEmoji((CharSequence) attach.getTitle()));
        }
        subtitleBuilder.setLength(0);
        // Here the subtitle is always derived from the URL, unlike the large link part, which
        // prefers a non-empty caption.
        UrlPathParser.extractPath(attach.getUrl(), subtitleBuilder);
        iconRowView.setSubtitleText(subtitleBuilder);
        bindTimeText(currentBindArgs, iconRowView);
    }

}
