/*
 * Hides the soft keyboard for the window that holds the given view, and does nothing when the view
 * is null.
 */
package com.vk.im.ui.utils;

import android.content.Context;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardUtils {

    public static void hideKeyboard(@Nullable View view) {
        if (view == null) {
            return;
        }

        Context context = view.getContext();
        IBinder windowToken = view.getWindowToken();

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags value 0 asks for the keyboard to be hidden without the HIDE_IMPLICIT_ONLY or
        // HIDE_NOT_ALWAYS conditions.
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

}
