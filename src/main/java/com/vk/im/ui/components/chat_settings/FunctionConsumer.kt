package com.vk.im.ui.components.chat_settings

import io.reactivex.functions.Consumer

/**
 * Adapts a Kotlin function to an Rx [Consumer]
 */
internal class FunctionConsumer<T>(private val function: (T) -> Unit) : Consumer<T> {
    /**
     * Each item is passed unchanged to the wrapped function, and anything it throws propagates to
     * Rx.
     */
    override fun accept(t: T) {
        function.invoke(t)

    }
}
