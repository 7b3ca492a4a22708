/*
 * Retries the upstream chain for as long as it fails with a too-many-requests error, sleeping
 * between attempts; other execution errors and any other exception leave at once.
 */
package com.vk.im.api.chain

import com.vk.im.api.ApiClient
import com.vk.im.api.exceptions.VKApiExecutionException

class RateLimitChain<T>(api: ApiClient, private val upstream: ApiChain<T>) : ApiChain<T>(api) {

    companion object {}

    override fun call(info: CaptchaInfo): T? {
        // Stays false for the first attempt, so only repeats are delayed.
        var retried = false
        while (true) {
            if (retried) {
                // Пауза перед повтором после ошибки "Too many requests"
                Thread.sleep(1100L)
            }
            try {
                return upstream.call(info)
            } catch (exception: VKApiExecutionException) {
                if (exception.isTooManyRequests()) {
                    logDebug("Too many requests", exception)
                    retried = true
                } else {
                    throw exception
                }
            }
        }
    }

}
