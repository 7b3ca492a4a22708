/*
 * Adapts a Kotlin function to an RxJava Consumer and passes each item on unchanged.
 */
package com.vk.im.ui.components.dialog_header.actions

import io.reactivex.functions.Consumer

/** RxJava2Consumer for function */
internal class FunctionConsumer<T>(private val function: (T) -> Unit) : Consumer<T> {

    override fun accept(item: T) {
        function(item)
    }
}
