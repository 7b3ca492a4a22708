/*
 * Adapts a lambda to an Rx Consumer; the erased cast defers type errors into the callback.
 */
package com.vk.im.ui.components.dialog_header.info

import io.reactivex.functions.Consumer

@Suppress("UNCHECKED_CAST")
internal class FunctionConsumer<in T>(private val callback:(T)->Unit):Consumer<Any>
{
    override fun accept(tag:Any)
    {
        callback.invoke(tag as T)
    }
}
