package com.vk.extensions

import io.reactivex.b.g

/**
 * Adapts a Kotlin lambda to g by forwarding each value.
 */
class FunctionConsumer<T : Any>(private val function: (T) -> Unit) : g<T> {
    override fun a(t: T) = function(t)
}
