package com.vk.core.util;

import android.content.pm.PackageManager;

/** What this device offers the app. */
public final class AppUtils {

    private AppUtils() {
    }

    /** Calls need a microphone. */
    public static boolean isVoipAvailable() {
        return AppContextHolder.appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }
}
