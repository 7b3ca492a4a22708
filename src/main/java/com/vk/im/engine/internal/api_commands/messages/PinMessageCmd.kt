/*
 * Pins one message in a conversation through messages.pin, passing peer_id and message_id. It
 * returns true once the executor call completes without throwing. The reply body is not parsed.
 */
package com.vk.im.engine.internal.api_commands.messages

import com.vk.im.api.ApiExecutor
import com.vk.im.api.ApiRequest
import com.vk.im.api.CachedRequest

class PinMessageCmd(
    private val peerId: Int,
    private val messageId: Int,
    private val awaitNetwork: Boolean
) : ApiRequest<Any>() {

    override fun doExecute(executor: ApiExecutor): Any {
        // Here awaitNetwork goes to setCacheable unchanged, taken straight from the constructor
        // argument.
        executor.executeMethod(
            CachedRequest.Builder()
                .withPath("messages.pin")
                .withObjectParam("peer_id", peerId)
                .withObjectParam("message_id", messageId)
                .setCacheable(awaitNetwork)
                .withBaseUrl("5.83")
                .build()
        )
        return true
    }
}
