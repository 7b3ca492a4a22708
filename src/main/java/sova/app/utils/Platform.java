package sova.app.utils;

import android.os.Build;

/**
 * What the device's platform supports.
 */
public final class Platform {
    private Platform() {
    }

    /** Ripple drawables (touch feedback) exist from Android 5.0. */
    public static boolean supportsRipple() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
