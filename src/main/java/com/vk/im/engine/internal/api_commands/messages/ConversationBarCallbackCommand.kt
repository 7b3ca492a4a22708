/*
 * Sends one messages.conversationBarCallback call for a peer with the given callback data through
 * the executor, ignores the response body, and returns true once execute returns.
 */
package com.vk.im.engine.internal.api_commands.messages

import com.vk.im.api.ApiExecutor
import com.vk.im.api.ApiRequest
import com.vk.im.api.CachedRequest

class ConversationBarCallbackCommand(private val peerId: Int,
                                     private val callbackData: String,
                                     private val sendAck: Boolean) : ApiRequest<Boolean>() {
    override fun doExecute(executor: ApiExecutor): Boolean {
        executor.execute(CachedRequest.Builder()
                .withPath("messages.conversationBarCallback")
                .withObjectParam("peer_id", peerId)
                .withParam("callback_data", callbackData)
                .setCacheable(sendAck)
                .withBaseUrl("5.83")
                .build())
        // The response is never inspected, so true carries no server-reported outcome.
        return true
    }
}
