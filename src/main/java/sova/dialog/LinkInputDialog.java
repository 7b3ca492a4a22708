/*
 * Builds a one-field text prompt on a platform AlertDialog through chained setters and hands the
 * entered text to a listener when the positive button is pressed. show() creates a new AlertDialog
 * from the shared builder each time it is called. With requireNonEmpty, the positive button is
 * disabled while the field is empty. onShow sets the button's first enabled state, and a text
 * watcher updates it as the text changes.
 */
package sova.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import sova.x.R;

public final class LinkInputDialog {
    /**
     * Shared by both buttons. Only -1, the positive button as also used with getButton(-1),
     * reaches the listener, so cancel confirms nothing.
     */
    private final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            if (which == -1 && listener != null && input != null) {
                listener.onConfirm(input.getText());
            }
        }
    };
    /**
     * Package-private because the watcher and show listener read it.
     */
    boolean requiresNonEmpty;
    private OnLinkConfirmListener listener;
    private CharSequence positiveText;
    private final AlertDialog.Builder builder;
    AlertDialog dialog;
    private final View contentView;
    final EditText input;
    Button positiveButton;

    public LinkInputDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        this.builder = builder;
        this.contentView = activity.getLayoutInflater().inflate(R.layout.dialog_prompt, null);
        this.input = (EditText) contentView.findViewById(android.R.id.input);
        this.positiveText = activity.getString(R.string.ok);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public final void afterTextChanged(final Editable s) {
                // Looks the button up again on every edit, so the state follows the most recently
                // created dialog.
                positiveButton = dialog.getButton(-1);
                if (requiresNonEmpty && positiveButton != null)
                    positiveButton.setEnabled(s.length() > 0);
            }
        });
    }

    public final LinkInputDialog setTitle(final int res) {
        builder.setTitle(res);
        return this;
    }

    public final LinkInputDialog setHint(final int res) {
        input.setHint(res);
        return this;
    }

    public final LinkInputDialog setConfirmListener(final OnLinkConfirmListener listener) {
        this.listener = listener;
        return this;
    }

    public final LinkInputDialog requireNonEmpty() {
        requiresNonEmpty = true;
        return this;
    }

    public final void show() {
        // The buttons are attached here and not in the constructor, so positiveText and the click
        // listener are set once per show.
        AlertDialog.Builder builder = this.builder.setView(contentView).setPositiveButton(positiveText, clickListener).setNegativeButton(R.string.cancel, clickListener);
        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public final void onShow(final DialogInterface dialog) {
                positiveButton = LinkInputDialog.this.dialog.getButton(-1);
                // The button exists only after showing, so the first enabled state for the initial
                // text is set here and not before show().
                if (requiresNonEmpty)
                    if (positiveButton != null)
                        positiveButton.setEnabled(input.getText().length() > 0);
            }
        });
        dialog.show();
    }

    public interface OnLinkConfirmListener {
        void onConfirm(CharSequence url);
    }
}
