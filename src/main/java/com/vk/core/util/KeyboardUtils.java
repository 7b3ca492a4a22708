package com.vk.core.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard and sets how a window makes room for it.
 */
public final class KeyboardUtils {

    private KeyboardUtils() {
    }

    private static InputMethodManager imm(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private static Activity activity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** Hides the keyboard of the activity's focused view. */
    public static void hideKeyboard(Context context) {
        if (context == null) {
            return;
        }
        Activity activity = activity(context);
        View focus = activity != null ? activity.getCurrentFocus() : null;
        if (focus == null && activity != null) {
            focus = activity.getWindow().getDecorView();
        }
        if (focus != null) {
            imm(context).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static void hide(Context context) {
        hideKeyboard(context);
    }

    /** Focuses the view and shows the keyboard for it. */
    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        imm(view.getContext()).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void show(View view) {
        showKeyboard(view);
    }

    /** The keyboard resizes the activity's window rather than covering it. */
    public static void setup(Activity activity) {
        applyInputMode(activity.getWindow());
    }

    public static void prepareWindow(Window window) {
        applyInputMode(window);
    }

    public static void applyInputMode(Window window) {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /** The keyboard covers the window for a while (e.g. while a full-screen view shows). */
    public static void suspendInputMode(Window window) {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    public static void copyToClipboard(Context context, CharSequence text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(text, text));
    }
}
