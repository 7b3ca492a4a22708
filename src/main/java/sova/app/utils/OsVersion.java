package sova.app.utils;

import android.os.Build;

/**
 * Android versions the code branches on.
 */
public final class OsVersion {
    private OsVersion() {
    }

    public static boolean isLollipopOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
