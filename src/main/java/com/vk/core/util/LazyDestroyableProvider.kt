package com.vk.core.util

/**
 * Lazy, resettable implementation of DestroyableProvider
 * @param provider function that generates data
 * @param T type of data
 */
class LazyDestroyableProvider<out T>(private val provider: () -> T) : DestroyableProvider<T> {

    private var value: T? = null
    private var error: Throwable? = null

    override fun reset() {
        // invalidate cached value
        value = null
        // clear 'destroyed' flag
        error = null
    }

    override fun destroy() {
        // invalidate cached value
        value = null
        // we do not need exception here, but it's nice to have
        // exception object for debugging purposes
        error = Throwable()
    }

    override fun get(): T {
        // After destroy(), every get() throws until reset(); the cause's stack trace points at the
        // destroy() call.
        error?.let { throw IllegalStateException("Provider value was destroyed!", it) }

        // lazy initialization
        if (value == null) {
            // The provider runs on the first get() after creation or reset().
            value = provider.invoke()
        }

        return value!!
    }
}
