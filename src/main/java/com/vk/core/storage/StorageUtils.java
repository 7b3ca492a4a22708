package com.vk.core.storage;

import android.os.StatFs;

import com.vk.core.util.AppContextHolder;

/**
 * Free space on the storage the app writes its files (caches, downloads) to.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    /** At least bytes are free where the app keeps its files. */
    public static boolean hasFreeSpace(long bytes) {
        try {
            StatFs stat = new StatFs(AppContextHolder.appContext.getFilesDir().getAbsolutePath());
            return stat.getAvailableBytes() >= bytes;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
