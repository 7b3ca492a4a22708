/*
 * Wraps another chain and keeps calling it until it returns or fails with something other than a
 * retryable I/O error. Between attempts it pauses according to a backoff, which only grows when
 * the connectivity wait returns true or a ping fails.
 */
package com.vk.im.api.chain

import com.vk.im.api.ApiExecutor
import com.vk.im.api.exceptions.VKLocalIOException
import com.vk.im.api.utils.NetworkBroadcastReceiver
import com.vk.im.api.utils.RetryBackoff
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException

class NetworkRetryChain<T>(api: ApiExecutor,
                           private val upstream: ApiChain<T>) : ApiChain<T>(api) {

    private val lock = Object()
    private val backoff = RetryBackoff.create()

    override fun call(info: CaptchaInfo): T? {
        NetworkBroadcastReceiver.addWatcher(lock)
        while (true) {
            try {
                if (backoff.isRetrying) {
                    // Object.wait needs the monitor held, hence the synchronized block; the wait
                    // lasts at most currentDelay milliseconds.
                    synchronized(lock) { lock.wait(backoff.currentDelay) }
                }

                return upstream.call(info)
            } catch (e: VKLocalIOException) {
                // Caught before the general IOException branch so this error propagates without a
                // retry.
                throw e
            } catch (e: IOException) {
                // Interrupts propagate, but socket timeouts fall through and are retried.
                if (e is InterruptedIOException && e !is SocketTimeoutException) throw e

                logDebug("IOException during network call", e)
                if (NetworkBroadcastReceiver.waitForConnectivity() || !(api as ApiExecutor).ping()) {
                    backoff.advance()
                }
            }
        }
    }

}
