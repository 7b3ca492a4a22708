package com.vk.extensions

import io.reactivex.b.g

/**
 * Accepts any value and ignores it.
 */
object EmptyConsumer : g<Any> {
    override fun a(t: Any) { }
}
