/*
 * Wraps one lazily created Handler on the main Looper. Callbacks posted through postDelayed2 or
 * post run on the main thread, and cancel removes one given pending callback.
 */
package com.vk.core.util

import android.os.Handler
import android.os.Looper

object MainThread2 {

    private val handler by lazy {
        Handler(Looper.getMainLooper())
    }

    @JvmStatic
    val isMainThread: Boolean
        get() = Looper.getMainLooper() == Looper.myLooper()

    @JvmStatic
    fun ensureMainThread() {
        // Throws when called from any thread whose Looper is not the main one.
        if (!isMainThread) {
            throw IllegalStateException("Not a UI-thread ${Thread.currentThread().name}")
        }
    }

    @JvmStatic
    fun postDelayed2(callback: Runnable, durationMs: Long = 0) {
        handler.postDelayed(callback, durationMs)
    }

    fun cancel(callback: Runnable) {
        handler.removeCallbacks(callback)
    }

    fun cancelAll(callback: Runnable) {
        handler.removeCallbacksAndMessages(null)
    }

    @JvmStatic
    fun post(callback: Runnable) = postDelayed2(callback)
}
