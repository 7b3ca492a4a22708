package com.vk.core.apps;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.vk.core.util.AppContextHolder;

/** Questions about other apps on this device. */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * The app with this package name is installed (PackageManager.getPackageInfo with the given flags)
     * in at least the given version code; false for a null name.
     */
    public static boolean isAppInstalled(String packageName, int flags, int minVersionCode) {
        if (packageName == null) {
            return false;
        }
        try {
            PackageInfo info = AppContextHolder.appContext.getPackageManager().getPackageInfo(packageName, flags);
            return info.versionCode >= minVersionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
