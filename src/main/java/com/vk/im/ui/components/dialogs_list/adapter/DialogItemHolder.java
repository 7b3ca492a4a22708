/*
 * Binds one dialog to a conversation list row. create inflates the row layout, and the click
 * listeners report taps as adapter positions. bind refills the title, message preview, time and
 * unread counter each time the row is reused. The preview prefers a typing notice, then the
 * supplied formatted text, then the message's own text, then a description of its attachments.
 * DialogView lets callers change how many preview lines the row shows and ask for a new layout.
 */
package com.vk.im.ui.components.dialogs_list.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.im.engine.models.Member;
import com.vk.im.engine.models.Profiles;
import com.vk.im.engine.models.dialogs.Dialog;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.engine.models.messages.MsgFromUser;
import com.vk.im.ui.R;
import com.vk.im.ui.formatters.MsgAttachFormatter;
import com.vk.im.ui.formatters.PeerNameFormatter;
import com.vk.im.ui.formatters.RelativeTimeFormatter;

/**
 * One row of the conversation list: the dialog's name, its latest message (the list's formatted
 * text of it, its attachments named where it has no text, or that someone is typing), the time
 * of that message and the unread count.
 */
public final class DialogItemHolder extends RecyclerView.ViewHolder {

    public interface ClickListener {
        void onItemClick(int position);
    }

    public interface LongClickListener {
        void onItemLongClick(int position);
    }

    private final TextView titleView;
    private final TextView textView;
    private final TextView timeView;
    private final TextView counterView;
    private final PeerNameFormatter nameFormatter = new PeerNameFormatter();
    private final RelativeTimeFormatter timeFormatter;
    /**
     * Reused by every bind and cleared with setLength(0), so formatting the time needs no new
     * buffer per row.
     */
    private final StringBuffer timeBuffer = new StringBuffer();
    /** The row as the message search adjusts it. */
    public final DialogView dialogView = new DialogView();

    public final class DialogView {
        /** The message text takes up to this many lines. */
        public void setBodyLinesCount(int lines) {
            // With more than one line the text may wrap, and setMaxLines then caps it; for
            // example, 2 allows at most two lines.
            textView.setSingleLine(lines == 1);
            textView.setMaxLines(lines);
        }

        public void refresh() {
            itemView.requestLayout();
        }
    }

    private DialogItemHolder(View view) {
        super(view);
        titleView = view.findViewById(R.id.vkim_dialog_title);
        textView = view.findViewById(R.id.vkim_dialog_text);
        timeView = view.findViewById(R.id.vkim_dialog_time);
        counterView = view.findViewById(R.id.vkim_dialog_counter);
        timeFormatter = new RelativeTimeFormatter(view.getContext());
    }

    public static DialogItemHolder create(ViewGroup parent) {
        return new DialogItemHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vkim_dialogs_list_item, parent, false));
    }

    public void setClickListener(@Nullable final ClickListener listener) {
        itemView.setOnClickListener(listener == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is NO_POSITION while the row is being removed or not yet laid out,
                // and such taps are dropped rather than reported as -1.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position);
                }
            }
        });
    }

    public void setLongClickListener(@Nullable final LongClickListener listener) {
        itemView.setOnLongClickListener(listener == null ? null : new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemLongClick(position);
                }
                // Returning true consumes the long press even when no position was reported, so no
                // ordinary click follows it.
                return true;
            }
        });
    }

    public void bind(@NonNull Dialog dialog, @Nullable Msg latestMsg, @Nullable CharSequence latestMsgText,
                     @NonNull Profiles members, @NonNull Member currentMember, @Nullable TypingState typing) {
        titleView.setText(nameFormatter.formatDialog(dialog, members));

        // A typing notice for this dialog id replaces the latest message.
        if (typing != null && typing.hasTyping(dialog.getId())) {
            textView.setText(R.string.vkim_dialogs_list_typing);
        } else if (latestMsg instanceof MsgFromUser) {
            // Supplied formatted text wins over the raw message text; an empty result from either
            // source falls back to naming the attachments.
            CharSequence text = latestMsgText != null ? latestMsgText : ((MsgFromUser) latestMsg).getText();
            if (text.length() == 0) {
                // a message of attachments alone: named as the search snippet names it (MessageFormatter)
                text = new MsgAttachFormatter(itemView.getContext()).format(((MsgFromUser) latestMsg).getAttaches());
            }
            // Formatting the own-message string with an empty argument leaves only its fixed part.
            // That part is prefixed to own messages and checked with startsWith, so a text that
            // already carries it is not prefixed twice.
            String ownPrefix = itemView.getContext().getString(R.string.vkim_dialogs_list_own_msg, "");
            // a search snippet (MessageFormatter) already names its sender
            boolean own = latestMsg.getFrom().hasSameTypeAndId(currentMember) && !text.toString().startsWith(ownPrefix);
            textView.setText(own ? TextUtils.concat(ownPrefix, text) : text);
        } else {
            textView.setText(null);
        }

        // A null message, or a time of zero or below, clears the time view.
        if (latestMsg != null && latestMsg.getTime() > 0) {
            timeBuffer.setLength(0);
            timeFormatter.format(latestMsg.getTime(), timeBuffer);
            timeView.setText(timeBuffer);
        } else {
            timeView.setText(null);
        }

        int unread = dialog.getCountUnread();
        // The text is still set while the counter is hidden, so a count of 0 shows nothing only
        // because the view is GONE.
        counterView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        counterView.setText(String.valueOf(unread));
    }
}
