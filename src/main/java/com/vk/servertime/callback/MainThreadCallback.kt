/*
 * Passes each time-sync result to a delegate by posting it to the main looper, so the delegate
 * runs on the main thread whichever thread reported the result.
 */
package com.vk.servertime.callback

import android.os.Handler
import android.os.Looper

import com.vk.servertime.TimeSource

class MainThreadCallback(private val delegate: TimeSource.Callback) : TimeSource.Callback {
    private val handler = Handler(Looper.getMainLooper())

    override fun onSuccess(time: Long) {
        handler.post { delegate.onSuccess(time) }
    }

    override fun onError() {
        handler.post { delegate.onError() }
    }
}
