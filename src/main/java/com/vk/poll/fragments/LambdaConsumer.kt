/*
 * Adapts a Kotlin function to an RxJava Consumer by calling it.
 */
package com.vk.poll.fragments

import io.reactivex.functions.Consumer

internal class LambdaConsumer<T>(private val callback: (T) -> Unit) : Consumer<T> {
    override fun accept(t: T) = callback(t)
}
