/*
 * Wraps a Kotlin function as an RxJava Consumer, passing each accepted value straight to it.
 */
package com.vk.im.ui.components.msg_list

import io.reactivex.functions.Consumer

internal class FunctionConsumer(private val function: (Any) -> Unit) :
    Consumer<Any> {

    override fun accept(t: Any) {
        function(t)
    }

}
