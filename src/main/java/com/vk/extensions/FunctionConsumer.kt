/*
 * Adapts a lambda to an RxJava Consumer; subscribeSafely uses it for onNext.
 */
package com.vk.extensions

import io.reactivex.functions.Consumer

class FunctionConsumer<T : Any>(private val function: (T) -> Unit) : Consumer<T> {
    override fun accept(t: T) = function(t)
}
