/*
 * Wraps a Kotlin function as an RxJava Consumer, forwarding each accepted value.
 */
package com.vk.newsfeed.posting.attachments.base

import io.reactivex.functions.Consumer

internal class ConsumerAdapter(private val function: (Any) -> Unit) : Consumer<Any> {
    override fun accept(t: Any) {
        function(t)
    }
}
