/*
 * Calls factory once per thread, on that thread's first get, and returns that same value to that
 * thread afterwards.
 */
package com.vk.im.api.utils

class ThreadLocalProvider<out T>(val factory: () -> T) : Provider<T> {
    private val threadLocal = object : ThreadLocal<@UnsafeVariance T>() {
        override fun initialValue(): T {
            return factory()
        }
    }

    override fun get(): T {
        return threadLocal.get()
    }
}
