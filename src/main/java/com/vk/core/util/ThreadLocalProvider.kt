/*
 * Gives each thread its own value, built by factory on that thread's first get.
 */
package com.vk.core.util

class ThreadLocalProvider<out T>(val factory: () -> T) : Provider<T> {

    private val threadLocal = object : ThreadLocal<T>() {
        override fun initialValue(): T = factory.invoke()
    }

    override fun get(): T = threadLocal.get()
}
