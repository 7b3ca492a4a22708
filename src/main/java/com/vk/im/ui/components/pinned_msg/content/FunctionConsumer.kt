/*
 * Adapts a Kotlin function type to the RxJava Consumer interface.
 */
package com.vk.im.ui.components.pinned_msg.content

import io.reactivex.functions.Consumer

internal class FunctionConsumer<T>(private val function: (T) -> Unit) : Consumer<T> {
    override fun accept(value: T) = function(value)
}
