/*
 * Renders a document attachment as a two-row view with an emoji-aware title, a size-and-type
 * subtitle and the time line. createView inflates the view and installs the click handlers once.
 * bind stores the entry state those handlers read and rebuilds both rows of text.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.core.extensions.ViewExtKt;
import com.vk.im.engine.models.attaches.AttachDoc;
import com.vk.im.engine.models.messages.FwdMsg;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.ui.R;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer;
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs;
import com.vk.im.ui.formatters.FileSizeFormatter;
import com.vk.im.ui.views.msg.MsgPartIconTwoRowView;
import com.vk.emoji.EmojiManager;

public final class DocSimpleMsgPart extends EntryRenderer {
    private AdapterListener listener;
    private Msg msg;
    private FwdMsg fwdMsg;
    /**
     * Replaced on each bind; the click handlers read these at tap time rather than capturing them
     * when created.
     */
    private AttachDoc attach;

    private MsgPartIconTwoRowView view;
    private FileSizeFormatter sizeFormatter;
    /**
     * Reused subtitle buffer, cleared at the start of every bind.
     */
    private StringBuilder subtitleBuilder = new StringBuilder();
    private EmojiManager emojiManager;

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup parent) {
        Context context = parent.getContext();

        view = (MsgPartIconTwoRowView) inflater.inflate(R.layout.vkim_msg_part_doc_simple, parent, false);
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
                    listener.onAttachLongClick(msg, fwdMsg, attach);
                    // Consumes the long press only when a listener is present.
                    return true;
                } else {
                    return false;
                }
            }
        });

        sizeFormatter = new FileSizeFormatter(context);
        emojiManager = EmojiManager.getInstance(context);
        return view;
    }

    @Override
    public final void bind(MsgPartBindArgs args) {
        listener = args.listener;
        msg = args.msg;
        fwdMsg = args.fwdMsg;
        attach = (AttachDoc) args.attach;

        // Emoji replacement runs on the raw title before it is displayed.
        view.setTitleText(emojiManager.replaceEmoji((CharSequence) attach.getTitle()));
        subtitleBuilder.setLength(0);
        sizeFormatter.appendSize(attach.getSize(), subtitleBuilder);
        // The size always comes first, and the type suffix is added only for a non-empty
        // extension. For example, "zip" gives the size followed by " · ZIP", while an empty or
        // null extension leaves the size alone.
        if (!TextUtils.isEmpty(attach.getExtension())) {
            subtitleBuilder.append(" · ");
            subtitleBuilder.append(attach.getExtension().toUpperCase());
        }
        view.setSubtitleText(subtitleBuilder);

        // Details
        bindTimeText(args, view);
    }
}
