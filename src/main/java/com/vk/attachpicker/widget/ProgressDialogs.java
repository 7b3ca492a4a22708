package com.vk.attachpicker.widget;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * The editor's indeterminate progress dialogs ("saving", "loading"): made, shown and dismissed.
 */
public final class ProgressDialogs {
    private ProgressDialogs() {
    }

    /** A dialog with the message, not cancelable, not shown yet. */
    public static ProgressDialog createDialog(Context context, int messageRes) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(messageRes));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }

    /** Dismisses the dialog when it is up; null is allowed. */
    public static void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException ignored) {
                // its window is gone already
            }
        }
    }
}
