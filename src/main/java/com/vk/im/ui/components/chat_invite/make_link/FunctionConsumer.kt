package com.vk.im.ui.components.chat_invite.make_link

import io.reactivex.functions.Consumer

// Adapts a Kotlin function to an Rx Consumer.
internal class FunctionConsumer(private val function: (Any) -> Any) : Consumer<Any> {

    override fun accept(t: Any) {
        // The function's return value is discarded, since accept returns nothing.
        function(t)
    }

}
