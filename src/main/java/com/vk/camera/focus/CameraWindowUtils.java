package com.vk.camera.focus;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Window settings of the camera screens.
 */
public final class CameraWindowUtils {
    private CameraWindowUtils() {
    }

    /** Keeps the screen on while the camera is shown (on), lets it sleep again (off). */
    public static void setKeepScreenOn(Activity activity, boolean on) {
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
