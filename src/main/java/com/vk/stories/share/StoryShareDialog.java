/*
 * Full-screen dialog that sends a story as an attachment in a message, together with text the user
 * types. The constructor wires everything. Tapping the send container sends a command to the IM
 * engine and closes the dialog. A text watcher enables the send controls only while the field has
 * text. A one-time pre-draw listener opens the keyboard and fades the controls in. A back press in
 * the field, a tap, or a swipe on the click handler dismisses the dialog.
 */
package com.vk.stories.share;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.vk.attachpicker.UiThread2;
import com.vk.attachpicker.widget.BackPressEditText;
import com.vk.attachpicker.widget.TextWatchers;
import com.vk.core.util.KeyboardUtils;
import com.vk.core.util.Screen;
import com.vk.core.util.ToastUtils;
import com.vk.core.widget.SwipeDismissListener;
import com.vk.core.widget.TapListener;
import com.vk.dto.stories.model.StoryEntry;
import com.vk.im.engine.commands.messages.MsgSendViaBgCmd;

import sova.x.R;
import sova.x.attachments.StoryAttachment;
import sova.im.AttachConverter;
import sova.im.ImManager;

public final class StoryShareDialog extends Dialog {

    /**
     * Used as the dialog id of the send command.
     */
    private final int peerId;
    private final StoryEntry entry;

    private BackPressEditText messageEdit;
    private ImageView sendIcon;
    private View sendContainer;

    public StoryShareDialog(Context ctx, int peerId, StoryEntry entry, final String text) {
        super(ctx, R.style.PickerFullScreenNoStatusDialog);
        this.peerId = peerId;
        this.entry = entry;

        KeyboardUtils.prepareWindow(getWindow());
        getWindow().setWindowAnimations(R.style.PickerDialogAnimation);
        setContentView(LayoutInflater.from(ctx).inflate(R.layout.layout_dialog_send_message, null));

        messageEdit = (BackPressEditText) findViewById(R.id.et_send_message);
        sendIcon = (ImageView) findViewById(R.id.iv_send);
        sendContainer = findViewById(R.id.send_container);

        sendContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The body is trimmed, so text made only of spaces enables the controls (the
                // watcher checks raw length) but sends nothing.
                String body = messageEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(body)) {
                    final StoryAttachment attach = new StoryAttachment(StoryShareDialog.this.entry);
                    // The send is fired without waiting for a result: the field is cleared, the
                    // toast shown and the dialog dismissed immediately afterwards.
                    ImManager.getEngine().executeRx(StoryShareDialog.this, new MsgSendViaBgCmd.Builder().setDialogId(StoryShareDialog.this.peerId).setText(body).addAttach(AttachConverter.INSTANCE.toAttach(attach)).build());
                    messageEdit.setText("");
                    ToastUtils.showToast(R.string.messages_sent);
                    dismiss();
                }
            }
        });

        // The controls start disabled and are enabled just below if prefilled text was given.
        sendIcon.setAlpha(0.4f);
        sendIcon.setEnabled(false);
        sendContainer.setEnabled(false);

        // Prefilled text places the cursor at its end and enables sending; the fade-in later sets
        // the icon's matching alpha.
        if (!TextUtils.isEmpty(text)) {
            messageEdit.setText(text);
            messageEdit.setSelection(text.length());
            sendIcon.setEnabled(true);
            sendContainer.setEnabled(true);
        }

        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                sendIcon.setAlpha(s.length() > 0 ? 1f : 0.4f);
                sendIcon.setEnabled(s.length() > 0);
                sendContainer.setEnabled(s.length() > 0);
            }
        });
        messageEdit.addTextChangedListener(TextWatchers.DEFAULT);
        // All three views start transparent and appear only through the fade-in after the first
        // draw.
        messageEdit.setAlpha(0f);
        sendIcon.setAlpha(0f);
        sendContainer.setAlpha(0f);

        final ViewTreeObserver observer = messageEdit.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so the keyboard and fade run only before the first
                // frame; returning true lets that frame draw.
                messageEdit.getViewTreeObserver().removeOnPreDrawListener(this);
                KeyboardUtils.showKeyboard(messageEdit);
                UiThread2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        messageEdit.animate().alpha(1f).setDuration(200).start();
                        sendContainer.animate().alpha(1f).setDuration(200).start();
                        // The end alpha matches the initial enabled state: 1 with prefilled text,
                        // 0.4 without.
                        float sendIconEndAlpha = TextUtils.isEmpty(text) ? 0.4f : 1f;
                        sendIcon.animate().alpha(sendIconEndAlpha).setDuration(200).start();
                    }
                }, 300);
                return true;
            }
        });

        messageEdit.setCallback(new BackPressEditText.Callback() {
            @Override
            public void onBackPress() {
                dismiss();
            }
        });

        View clickHandler = findViewById(R.id.click_handler);
        // A tap anywhere on the click handler dismisses the dialog; Screen.dp(30) is the distance
        // passed to the swipe detector.
        SwipeDismissListener listener = new SwipeDismissListener(getContext(), Screen.dp(30), new TapListener.Callback2() {
            @Override
            public void onPress(int i) {

            }

            @Override
            public void onTap(int i) {
                dismiss();
            }

            @Override
            public void onRelease() {

            }
        }, true);
        listener.setCallback(new SwipeDismissListener.Callback() {
            @Override
            public boolean canDismiss() {
                return false;
            }

            @Override
            public boolean onSwipeDismiss() {
                dismiss();
                return true;
            }
        });
        clickHandler.setOnTouchListener(listener);
    }

    /**
     * Uses the same 300 delay as the fade-in that the constructor schedules.
     */
    public void showKeyboardDelayed() {
        UiThread2.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(messageEdit);
            }
        }, 300);
    }

    /**
     * Returns the trimmed text, the same value the send button would use.
     */
    public String getText() {
        return messageEdit.getText().toString().trim();
    }
}
