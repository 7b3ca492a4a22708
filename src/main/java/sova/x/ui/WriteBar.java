/*
 * Builds the chat composer in code. An attachments row sits above an input row holding the emoji
 * button, an attach label, the message field, a hidden bot keyboard button and a send label.
 * Typing, adding attachments and clearing attachments all run updateSendButton. It enables send
 * only when canSend finds non-blank text or an attachment, then calls the listener's
 * onRecordingStateChanged. The attach popup's item ids are the request codes, so a picker started
 * through resultHost comes back to onActivityResult with a code saying whether photos or documents
 * arrived. Edit state hides the attachments row and blocks the attach menu.
 */
package sova.x.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.vk.attachpicker.PhotoVideoAttachActivity;
import com.vk.im.ui.media.audiomsg.AudioMsgPlayer;
import com.vk.im.ui.media.audiomsg.AudioMsgPlayerListener;
import com.vk.im.ui.views.RichEditText;
import com.vk.navigation.ActivityHost;
import com.vk.navigation.FragmentLauncher;
import com.vk.stickers.AnimationConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import sova.x.R;
import sova.x.attachments.Attachment;
import sova.x.attachments.DocumentAttachment;
import sova.x.attachments.FwdMessagesAttachment;
import sova.x.attachments.PendingPhotoAttachment;
import sova.x.auth.AuthSession;
import sova.x.fragments.documents.DocumentsChooserFragment;

/**
 * The chat's composer bar: the message field, the emoji, attach and bot keyboard buttons, the send button, and the
 * attachments and forwarded messages that go with the next message. The attach button opens the attach picker's
 * screens (the photo gallery, the documents chooser) through the chat's result host; their results come back through
 * onActivityResult (request codes over 10000). The chat hears the bar through a Listener.
 */
public class WriteBar extends LinearLayout implements AudioMsgPlayerListener {

    /** What the bar tells the chat; every method has a default. */
    public abstract static class Listener {
        /** An attachment was added; true when the chat took it (sent it at once) and the bar must not keep it. */
        public boolean onAttachmentAdded(Attachment attachment) {
            // Default false: the bar keeps the attachment and shows it in its row.
            return false;
        }

        public void onRecordingStateChanged() {
        }

        public void onSendClick(Editable text) {
        }

        /** The keyboard's send action; true when handled. */
        public boolean onImeSend(Editable text) {
            // Default false, so the editor action counts as not handled and the field treats the
            // key as it normally would.
            return false;
        }

        public void onEmojiClick() {
        }

        public void onBotKeyboardClick() {
        }
    }

    /** Request codes of the pickers the bar opens (over 10000: MsgSendVc hands their results to the bar). */
    static final int REQUEST_PHOTO = 10001;
    /**
     * These codes double as the popup's item ids, so the chosen item's id is the request code
     * passed to startForResult.
     */
    static final int REQUEST_DOCUMENT = 10002;

    public int peerId;

    private final EditText edit;
    private final ImageView emoji;
    private final ImageView botKeyboard;
    private final View send;
    private final LinearLayout attachmentsRow;
    /**
     * Attachments for the next message, in the order added; getAttachments hands out a copy, so
     * callers cannot change this list through it.
     */
    private final ArrayList<Attachment> attachments = new ArrayList<>();
    /** The dialog's users that MsgSendVc hands the bar (setForwardIds); the bar shows none of them. */
    private final ArrayList<Integer> userIds = new ArrayList<>();
    private Listener listener;
    private AnimationConstants.Listener autoSuggestListener;
    private Fragment fragment;
    private ActivityHost resultHost;
    /**
     * True while a sent message is being edited: the attach menu does nothing and the attachments
     * row stays hidden.
     */
    private boolean editState;
    private boolean allowAutoUpload = true;
    private boolean moneySendAllowed;
    private boolean moneyRequestAllowed;
    private boolean graffitiAllowed;
    private boolean audioMsgRecordingAllowed;
    private boolean storiesAllowed;
    private boolean pollAllowed;
    private boolean stickersSuggestEnabled;

    public WriteBar(Context context) {
        this(context, null);
    }

    public WriteBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Added first, so attachments sit above the input row; it stays hidden until
        // updateAttachmentsRow has something to show.
        attachmentsRow = new LinearLayout(context);
        attachmentsRow.setVisibility(GONE);
        addView(attachmentsRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        emoji = button(context, R.id.writebar_emoji, R.drawable.ic_smile_outline_28);
        row.addView(emoji);
        TextView attach = new TextView(context);
        attach.setId(R.id.writebar_attach);
        attach.setText(R.string.writebar_attach);
        attach.setPadding(24, 24, 8, 24);
        row.addView(attach);
        attach.setOnClickListener(v -> showAttachMenu(v));
        edit = new RichEditText(context);
        edit.setId(R.id.writebar_edit);
        // IME_ACTION_SEND gives the keyboard a send key; IME_FLAG_NO_EXTRACT_UI keeps the inline
        // field in place of a full-screen editor.
        edit.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Width 0 with weight 1 gives the field all the row's width left over after the buttons.
        row.addView(edit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        botKeyboard = button(context, R.id.writebar_bot_keyboard, R.drawable.ic_keyboard_bots_outline_28);
        // Hidden until setBotKeyboardAllowed(true).
        botKeyboard.setVisibility(GONE);
        row.addView(botKeyboard);
        TextView sendButton = new TextView(context);
        sendButton.setId(R.id.writebar_send);
        sendButton.setText(R.string.send);
        sendButton.setPadding(24, 24, 24, 24);
        send = sendButton;
        row.addView(send);

        emoji.setOnClickListener(v -> {
            if (listener != null) listener.onEmojiClick();
        });
        botKeyboard.setOnClickListener(v -> {
            if (listener != null) listener.onBotKeyboardClick();
        });
        send.setOnClickListener(v -> {
            // Reaches the listener only when there is something to send, and passes the live
            // Editable rather than a copy.
            if (listener != null && canSend()) listener.onSendClick(edit.getText());
        });
        edit.setOnEditorActionListener((v, actionId, event) -> {
            // Both the keyboard's send action and a hardware Enter key-down count, so one Enter
            // press triggers a send once.
            boolean sendKey = actionId == EditorInfo.IME_ACTION_SEND
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN);
            // Returns onImeSend's answer, so when the chat declines, the field handles the action
            // itself.
            return sendKey && listener != null && canSend() && listener.onImeSend(edit.getText());
        });
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSendButton();
            }
        });
        // Sets the send button's first state for the empty field; listener is still null here.
        updateSendButton();
    }

    /** The attach picker's screens: the photo gallery and the documents chooser (the user's documents, files, gallery). */
    private void showAttachMenu(View anchor) {
        // A result host is needed to start a picker; in edit state no attachments can be added.
        if (resultHost == null || editState) return;
        PopupMenu menu = new PopupMenu(getContext(), anchor);
        menu.getMenu().add(0, REQUEST_PHOTO, 0, R.string.picker_camera_photo);
        menu.getMenu().add(0, REQUEST_DOCUMENT, 1, R.string.posting_more_document_title);
        menu.setOnMenuItemClickListener(item -> {
            // Photos open the gallery picker with a selection limit of 10; documents open
            // DocumentsChooserFragment as a screen with the arguments from documentsArgs.
            Intent intent = item.getItemId() == REQUEST_PHOTO
                    ? new Intent(getContext(), PhotoVideoAttachActivity.class).putExtra("selection_limit", 10).putExtra("media_type", 111)
                    : new FragmentLauncher(DocumentsChooserFragment.class, documentsArgs()).createIntent(getContext());
            // The item id is the request code that onActivityResult switches on.
            resultHost.startForResult(intent, item.getItemId());
            return true;
        });
        menu.show();
    }

    private static Bundle documentsArgs() {
        Bundle args = new Bundle();
        // Passes the current session user's id as the owner and a limit of 10.
        args.putInt("owner_id", AuthSession.getCurrent().getUid());
        args.putInt("limit", 10);
        return args;
    }

    private static ImageView button(Context context, int id, int icon) {
        ImageView view = new ImageView(context);
        view.setId(id);
        view.setImageResource(icon);
        view.setPadding(16, 16, 16, 16);
        return view;
    }

    /** Something to send: text, an attachment or forwarded messages. */
    private boolean canSend() {
        // Whitespace-only text does not count, and any attachment does, forwarded messages
        // included, since they are held as a FwdMessagesAttachment.
        return !TextUtils.isEmpty(edit.getText().toString().trim()) || !attachments.isEmpty();
    }

    private void updateSendButton() {
        send.setEnabled(canSend());
        // A disabled send button is dimmed to 40% opacity.
        send.setAlpha(canSend() ? 1f : 0.4f);
        // Runs on every text or attachment change, so the listener can refresh whatever depends on
        // the bar's state.
        if (listener != null) listener.onRecordingStateChanged();
    }

    private void updateAttachmentsRow() {
        // The row is rebuilt from scratch out of attachments on each change.
        attachmentsRow.removeAllViews();
        for (Attachment attachment : attachments) {
            // Forwarded messages never get an attachment view; other attachments use getView and
            // fall back to a text label when it returns null.
            View view = attachment instanceof FwdMessagesAttachment ? null : attachment.getView(getContext(), null);
            if (view == null) {
                // forwarded messages and documents show as a line of text
                TextView label = new TextView(getContext());
                if (attachment instanceof FwdMessagesAttachment) {
                    int count = ((FwdMessagesAttachment) attachment).messageIds.size();
                    // The plural text for the number of forwarded messages, so 3 ids pick the form
                    // for 3.
                    label.setText(getResources().getQuantityString(R.plurals.vkim_msg_fwd_multiple, count, count));
                } else {
                    // Documents show their title; any other attachment without a view shows its
                    // toString.
                    label.setText(attachment instanceof DocumentAttachment ? ((DocumentAttachment) attachment).title : attachment.toString());
                }
                view = label;
            }
            attachmentsRow.addView(view);
        }
        // Shown only when there is at least one view and the bar is not in edit state.
        attachmentsRow.setVisibility(attachmentsRow.getChildCount() > 0 && !editState ? VISIBLE : GONE);
        // Runs after the list has changed, so send reflects the new attachments.
        updateSendButton();
    }

    public void setWriteBarListener(Listener listener) {
        this.listener = listener;
    }

    public void setAutoSuggestPopupListener(AnimationConstants.Listener listener) {
        this.autoSuggestListener = listener;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /** Where the pickers that the bar opens hand their results back. */
    public void setResultFragment(ActivityHost host) {
        this.resultHost = host;
    }

    public void setAllowAutoUpload(boolean allow) {
        allowAutoUpload = allow;
    }

    public void setMoneySendAllowed(boolean allowed) {
        moneySendAllowed = allowed;
    }

    public void setMoneyRequestAllowed(boolean allowed) {
        moneyRequestAllowed = allowed;
    }

    public void setGraffitiAllowed(boolean allowed) {
        graffitiAllowed = allowed;
    }

    public void setAudioMsgRecordingAllowed(boolean allowed) {
        audioMsgRecordingAllowed = allowed;
    }

    public void setStoriesAllowed(boolean allowed) {
        storiesAllowed = allowed;
    }

    public void setPollAllowed(boolean allowed) {
        pollAllowed = allowed;
    }

    public void setStickersSuggestEnabled(boolean enabled) {
        stickersSuggestEnabled = enabled;
    }

    public void setSessionInfo(boolean isGroup, Object sessionInfo) {
    }

    /** The bot keyboard button shows only where the dialog has a bot keyboard. */
    public void setBotKeyboardAllowed(boolean allowed) {
        // GONE rather than INVISIBLE, so the weighted field widens into the freed space.
        botKeyboard.setVisibility(allowed ? VISIBLE : GONE);
    }

    public void addAttachment(Attachment attachment) {
        // The chat may take the attachment, for instance by sending it at once; the bar then
        // neither keeps nor shows it.
        if (listener != null && listener.onAttachmentAdded(attachment)) {
            return;
        }
        attachments.add(attachment);
        updateAttachmentsRow();
    }

    public ArrayList<Attachment> getAttachments() {
        return new ArrayList<>(attachments);
    }

    public void clearAttachments() {
        attachments.clear();
        updateAttachmentsRow();
    }

    public void clearAttachmentsAndText() {
        // Setting the text fires the watcher, which refreshes send; clearAttachments then
        // refreshes it again with no attachments.
        edit.setText("");
        clearAttachments();
    }

    /** Forwarded messages go with the next message as one FwdMessagesAttachment (MsgSendVc reads their ids from it). */
    public void addForwardIds(List<Integer> ids) {
        // Null or empty input adds nothing and leaves the row as it is.
        if (ids == null || ids.isEmpty()) return;
        FwdMessagesAttachment fwd = null;
        // Keeps the last FwdMessagesAttachment found, so new ids merge into an existing one
        // instead of adding another.
        for (Attachment a : attachments) {
            if (a instanceof FwdMessagesAttachment) fwd = (FwdMessagesAttachment) a;
        }
        if (fwd == null) {
            // Added straight to the list without asking Listener.onAttachmentAdded, unlike
            // addAttachment.
            attachments.add(new FwdMessagesAttachment(ids));
        } else {
            for (Integer id : ids) {
                // Skips ids already present: existing [1, 2] plus [2, 3] gives [1, 2, 3].
                if (!fwd.messageIds.contains(id)) fwd.messageIds.add(id);
            }
        }
        updateAttachmentsRow();
    }

    public void setForwardIds(Collection<Integer> ids, boolean enabled) {
        userIds.clear();
        // Replaces the stored ids; when disabled or null, the list stays empty.
        if (enabled && ids != null) userIds.addAll(ids);
    }

    public String getText() {
        return edit.getText().toString();
    }

    public void setText(CharSequence text) {
        edit.setText(text);
        // Moves the cursor to the end of the new text.
        if (text != null) edit.setSelection(edit.length());
    }

    public View getEmojiAnchor() {
        return emoji;
    }

    public void setEmojiIcon(int buttonId, int icon, int color) {
        // Looks the button up by id among the bar's views, so any of them can be restyled, not
        // only the emoji button; an unknown id does nothing.
        ImageView button = (ImageView) findViewById(buttonId);
        if (button != null) {
            button.setImageResource(icon);
            // SRC_IN tints the icon's opaque pixels with color.
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public void onPopupDismissed() {
        edit.requestFocus();
    }

    /** Editing a sent message: no attachments or forwarded messages can be added. */
    public void showEditState() {
        editState = true;
        // Only hides the row; the attachments stay in the list, and showDefaultState shows them
        // again.
        attachmentsRow.setVisibility(GONE);
    }

    public void showDefaultState() {
        editState = false;
        // Rebuilds the row, which reappears if attachments remain.
        updateAttachmentsRow();
    }

    public void onResume(Activity activity) {
        // Refreshes send's state when the screen returns.
        updateSendButton();
    }

    public void onPause(Activity activity) {
    }

    /** The bar shows no voice message of its own (there is no recorder), so the player's changes leave it as it is. */
    @Override
    public void onPlayerUpdated(AudioMsgPlayer player) {
    }

    /** The pickers' results: the chosen photos (files of the gallery) and documents join the next message. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, or one that returns no data, adds nothing.
        if (resultCode != Activity.RESULT_OK || data == null) return;
        if (requestCode == REQUEST_PHOTO) {
            Bundle result = data.getBundleExtra("result_attachments");
            // The photos arrive as a list of Uris inside a bundle; each becomes a
            // PendingPhotoAttachment made from the Uri's string.
            ArrayList<Uri> files = result == null ? null : result.<Uri>getParcelableArrayList("result_files");
            for (int i = 0; files != null && i < files.size(); i++) {
                // Each photo goes through addAttachment, so the listener may take any of them.
                addAttachment(new PendingPhotoAttachment(files.get(i).toString()));
            }
        } else if (requestCode == REQUEST_DOCUMENT) {
            // The documents chooser returns Attachment objects directly, and each is added through
            // addAttachment.
            ArrayList<Attachment> documents = data.getParcelableArrayListExtra("documents");
            for (int i = 0; documents != null && i < documents.size(); i++) {
                addAttachment(documents.get(i));
            }
        }
    }
}
