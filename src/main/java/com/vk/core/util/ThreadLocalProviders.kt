/*
 * Wraps block in a ThreadLocalProvider so each thread gets its own value.
 */
package com.vk.core.util

object ThreadLocalProviders {

    @JvmStatic
    fun <R> threadLocalOf(block: () -> R): Provider<R> {
        return ThreadLocalProvider(block)
    }
}
