/*
 * Waits on each future in turn; the first failing get() aborts the rest.
 */
package com.vk.im.engine.internal.futures

import java.util.concurrent.Future

object FutureUtils {
    @JvmStatic
    @Throws(Exception::class)
    fun awaitAll(futures: Collection<Future<*>>) {
        for (future in futures) {
            future.get()
        }
    }
}
