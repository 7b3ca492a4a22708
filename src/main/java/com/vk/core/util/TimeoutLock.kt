package com.vk.core.util

import android.os.SystemClock

/**
 * A lock that opens by itself timeoutMs after it was taken: guards against repeated clicks.
 */
class TimeoutLock(private val timeoutMs: Long) {

    private var lockedAt = 0L
    private var locked = false

    /** True while the lock is taken; otherwise takes it and returns false. */
    @Synchronized
    fun tryLock(): Boolean {
        if (isLocked()) {
            return true
        }
        locked = true
        lockedAt = SystemClock.elapsedRealtime()
        return false
    }

    @Synchronized
    fun isLocked(): Boolean = locked && SystemClock.elapsedRealtime() - lockedAt < timeoutMs
}
