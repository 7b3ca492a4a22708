/*
 * Shows short toasts through the application context in AppContextHolder, which must be set before
 * any call.
 */
package com.vk.core.util;

import android.widget.Toast;

public final class ToastUtils {

    public static void showToast(final int stringResId) {
        // Resolves the string on the calling thread, then hands it to the text overload.
        showToast(AppContextHolder.appContext.getResources().getString(stringResId));
    }

    public static void showToast(final String text) {
        // The toast is built and shown inside a Runnable handed to MainThread2.post.
        MainThread2.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContextHolder.appContext, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
