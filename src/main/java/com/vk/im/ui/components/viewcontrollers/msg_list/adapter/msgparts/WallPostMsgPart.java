/*
 * Renders a wall post attachment as a two-row view with the time line. createView inflates the
 * view, fetches the emoji manager and two fixed strings once, and installs the click handlers.
 * bind stores the entry state those handlers read and chooses the row texts according to whether
 * the post has a title.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.core.extensions.ViewExtKt;
import com.vk.im.engine.models.attaches.AttachWall;
import com.vk.im.engine.models.messages.FwdMsg;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.ui.R;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs;
import com.vk.im.ui.formatters.MarkupFormatter;
import com.vk.im.ui.views.msg.MsgPartIconTwoRowView;
import com.vk.emoji.EmojiManager;

public final class WallPostMsgPart extends EntryRenderer {
    private AdapterListener listener;
    private Msg msg;
    private FwdMsg fwdMsg;
    private AttachWall attach;
    private MsgPartIconTwoRowView view;
    /**
     * Resource strings read once: titleText fills the first row of a titleless post and the second
     * row when a title exists, while subtitleText is used only in the titleless case.
     */
    private String titleText;
    private String subtitleText;
    private EmojiManager emojiManager;

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup parent) {
        Context context = parent.getContext();
        Resources res = context.getResources();

        view = (MsgPartIconTwoRowView) inflater.inflate(R.layout.vkim_msg_part_wall_post, parent, false);
        emojiManager = EmojiManager.getInstance(context);
        titleText = res.getString(R.string.vkim_msg_list_wall_title_primary);
        subtitleText = res.getString(R.string.vkim_msg_list_wall_title_secondary);
        ViewExtKt.setClickListener(view, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the fields set by the latest bind, so nothing fires until a listener has
                // been bound.
                if (listener != null) {
                    listener.onAttachClick(msg, fwdMsg, attach);
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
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
        return view;
    }

    @Override
    public final void bind(MsgPartBindArgs args) {
        msg = args.msg;
        fwdMsg = args.fwdMsg;
        // The cast requires an AttachWall in the args.
        attach = (AttachWall) args.attach;
        listener = args.listener;

        // A null or empty title falls back to both fixed strings.
        if (TextUtils.isEmpty(attach.getTitle())) {
            view.setTitleText(titleText);
            view.setSubtitleText(subtitleText);
        } else {
            // Markup formatting runs on the raw title first, and emoji replacement then works on
            // its result. The fixed primary string then drops to the second row.
            CharSequence title = MarkupFormatter.format(attach.getTitle());
            title = emojiManager.replaceEmoji(title);
            view.setTitleText(title);
            view.setSubtitleText(titleText);
        }

        // Details
        bindTimeText(args, view);
    }
}
