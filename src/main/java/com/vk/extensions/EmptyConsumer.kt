/*
 * Consumer that ignores every value; subscribeSafely passes it as the error consumer, so errors
 * are dropped.
 */
package com.vk.extensions

import io.reactivex.functions.Consumer

object EmptyConsumer : Consumer<Any> {
    override fun accept(t: Any) { }
}
