/*
 * A shared Consumer that ignores every value passed to it.
 */
package com.vk.core.util

import io.reactivex.functions.Consumer

internal object EmptyConsumer : Consumer<Any> {
    override fun accept(t: Any) {}
}
