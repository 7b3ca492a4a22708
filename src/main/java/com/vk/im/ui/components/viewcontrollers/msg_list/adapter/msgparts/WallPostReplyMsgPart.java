/*
 * Renders a reply to a wall post as a two-row view plus the time line, using the same title logic
 * as the wall post part but its own fixed strings. createView inflates the view once, loads the
 * emoji manager and the reply strings, and installs the click handlers. bind stores the entry
 * state those handlers read and fills both rows.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.core.extensions.ViewExtKt;
import com.vk.im.engine.models.attaches.AttachWallReply;
import com.vk.im.engine.models.messages.FwdMsg;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.ui.R;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs;
import com.vk.im.ui.formatters.MarkupFormatter;
import com.vk.im.ui.views.msg.MsgPartIconTwoRowView;
import com.vk.emoji.EmojiManager;

public final class WallPostReplyMsgPart extends EntryRenderer {
    private AdapterListener listener;
    private Msg msg;
    private FwdMsg fwdMsg;
    private AttachWallReply attach;
    private MsgPartIconTwoRowView view;
    /**
     * titleText appears in one of the rows in both cases, while subtitleText is used only when the
     * reply has no title.
     */
    private String titleText;
    private String subtitleText;
    private EmojiManager emojiManager;

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup parent) {
        Context context = parent.getContext();
        Resources res = context.getResources();

        view = (MsgPartIconTwoRowView) inflater.inflate(R.layout.vkim_msg_part_wall_post_reply, parent, false);
        emojiManager = EmojiManager.getInstance(context);
        titleText = res.getString(R.string.vkim_msg_list_wall_reply_title_primary);
        subtitleText = res.getString(R.string.vkim_msg_list_wall_reply_title_secondary);
        ViewExtKt.setClickListener(view, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAttachClick(msg, fwdMsg, attach);
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    // Returning true consumes the long press; false leaves it to default handling
                    // when no listener is set.
                    listener.onAttachLongClick(msg, fwdMsg, attach);
                    return true;
                } else {
                    return false;
                }
            }
        });
        return view;
    }

    @Override
    public final void bind(MsgPartBindArgs args) {
        msg = args.msg;
        fwdMsg = args.fwdMsg;
        // The args must carry an AttachWallReply or this cast throws.
        attach = (AttachWallReply) args.attach;
        listener = args.listener;

        // With an empty or null title, both rows take the fixed reply strings.
        if (TextUtils.isEmpty(attach.getTitle())) {
            view.setTitleText(titleText);
            view.setSubtitleText(subtitleText);
        } else {
            // The title is markup-formatted and then emoji-replaced, and it goes into the first
            // row while the primary fixed string becomes the subtitle.
            CharSequence title = MarkupFormatter.format(attach.getTitle());
            title = emojiManager.replaceEmoji(title);
            view.setTitleText(title);
            view.setSubtitleText(titleText);
        }

        // Details
        bindTimeText(args, view);
    }
}
