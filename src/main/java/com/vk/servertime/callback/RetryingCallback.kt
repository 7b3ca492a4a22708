/*
 * Wraps a callback. On error it sleeps on the reporting thread and asks the same source to fetch
 * again, nested inside the failed call, until the retries run out.
 */
package com.vk.servertime.callback

import android.os.SystemClock

import com.vk.servertime.ServerTimeProvider
import com.vk.servertime.TimeSource

class RetryingCallback(private val source: TimeSource?, private var remainingRetries: Int, private val callback: TimeSource.Callback) : TimeSource.Callback {
    override fun onSuccess(serverTime: Long) {
        callback.onSuccess(serverTime)
    }

    override fun onError() {
        if (remainingRetries <= 0) {
            callback.onError()
            return
        }

        remainingRetries--
        // Wait longer after each failed attempt
        SystemClock.sleep(ServerTimeProvider.getRetryDelayMs() * (ServerTimeProvider.getRetryCount() - remainingRetries + 1).toLong())
        source?.fetchTime(this@RetryingCallback)
    }
}
