/*
 * Contract for fetching server time on a worker thread, with the result delivered through
 * Callback.
 */
package com.vk.servertime

import android.support.annotation.WorkerThread

interface TimeSource {

    @WorkerThread
    fun fetchTime(callback: Callback)

    interface Callback {
        fun onSuccess(serverTime: Long)
        fun onError()
    }
}
