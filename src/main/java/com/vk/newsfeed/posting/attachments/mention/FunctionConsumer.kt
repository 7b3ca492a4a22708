/*
 * Adapts a Kotlin error function to an RxJava Consumer by forwarding each Throwable to it.
 */
package com.vk.newsfeed.posting.attachments.mention

import io.reactivex.functions.Consumer

class FunctionConsumer (private val consumer: (Throwable) -> Unit)  : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        consumer(error)
    }
}
