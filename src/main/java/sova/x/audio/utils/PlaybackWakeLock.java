package sova.x.audio.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the processor awake while audio plays: a partial wake lock, taken once and let go once.
 */
public final class PlaybackWakeLock {
    private final PowerManager.WakeLock wakeLock;

    public PlaybackWakeLock(Context context, String tag) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        wakeLock.setReferenceCounted(false);
    }

    public void acquire() {
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public void release() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
