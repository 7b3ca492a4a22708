package com.vk.im.engine.internal.futures

import java.util.concurrent.ExecutionException
import java.util.concurrent.Future

/**
 * Waits for a future and rethrows the failure of the work itself rather than its wrapper.
 */
object ConvertResultHelper {
    @JvmStatic
    @Throws(Exception::class)
    fun <V> convert(future: Future<V>): V {
        try {
            return future.get()
        } catch (e: ExecutionException) {
            val cause = e.cause
            when (cause) {
                is Exception -> throw cause
                is Error -> throw cause
                else -> throw e
            }
        }
    }
}
