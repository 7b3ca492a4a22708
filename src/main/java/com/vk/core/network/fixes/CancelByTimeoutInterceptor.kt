/*
 * Schedules a cancellation for each OkHttp call on a dedicated handler thread, due shortly after
 * the chain's connect timeout, then lets the call proceed. If request headers start or the chain
 * throws, the pending cancellation is removed; otherwise it fires, tracks and logs the timeout,
 * and cancels the call. The object must serve as both interceptor and event listener for the same
 * calls.
 */
package com.vk.core.network.fixes

import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import com.vk.analytics.eventtracking.VkTracker
import com.vk.core.util.EmptyUtils
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Interceptor
import okhttp3.Response
import sova.app.utils.L

/**
 * Вызывает Call.cancel если не было успешного connect в течение заданного времени.
 */
internal object CancelByTimeoutInterceptor : EventListener(), Interceptor {

    private const val TAG = "NetworkRequestInterceptor"

    private val cancelThread = HandlerThread("vk-okhttp-cancel-by-timeout-thread", 1)
    /**
     * The thread starts only on first use of the handler.
     */
    private val handler by lazy {
        cancelThread.start()
        Handler(cancelThread.looper)
    }

    private val emptyUtils = EmptyUtils()

    override fun intercept(chain: Interceptor.Chain): Response {
        // With a 10000 ms connect timeout, cancellation is due 10500 ms after interception.
        val maxConnectTime = chain.connectTimeoutMillis() + 500
        val call = chain.call()
        // The call is the token, so removal by call drops only this call's task.
        handler.postAtTime(
            {
                cancelOnTimeout(chain, call)
                call.cancel()
            },
            call,
            SystemClock.uptimeMillis() + maxConnectTime
        )

        return try {
            chain.proceed(chain.request())
        } catch (e: Throwable) {
            // Removes the pending cancellation so it cannot fire after the chain has already
            // failed.
            handler.removeCallbacksAndMessages(call)
            throw e
        }
    }

    override fun requestHeadersStart(call: Call) {
        handler.removeCallbacksAndMessages(call)
    }

    private fun cancelOnTimeout(
        chain: Interceptor.Chain,
        call: Call
    ) {
        VkTracker.trackEvent("PERF.ERROR.CANCEL_CONNECTION", "timeout", chain.connectTimeoutMillis())
        L.d(TAG, "request canceled ${call.request().url()}")
    }
}
