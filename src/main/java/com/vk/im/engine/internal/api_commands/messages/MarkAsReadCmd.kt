/*
 * Sends messages.markAsRead for one peer, starting from a given message id, and ignores the
 * content of the reply. The command returns true once the executor call comes back without
 * throwing.
 */
package com.vk.im.engine.internal.api_commands.messages

import com.vk.im.api.ApiExecutor
import com.vk.im.api.ApiRequest
import com.vk.im.api.CachedRequest

/**
 * Mark dialog as read
 */
class MarkAsReadCmd(
    private val peerId: Int,
    private val startMessageId: Int,
    awaitNetworkArg: Boolean
) : ApiRequest<Any>() {
    // Always waits for the network; the constructor argument is ignored.
    private val awaitNetwork: Boolean = true

    override fun doExecute(executor: ApiExecutor): Any {
        // executeMethod takes no parser, so the reply body is never read here. Any failure
        // surfaces only as an exception from this call.
        executor.executeMethod(
            CachedRequest.Builder()
                .withPath("messages.markAsRead")
                .withObjectParam("peer_id", peerId)
                .withObjectParam("start_message_id", startMessageId)
                .setCacheable(awaitNetwork)
                .withBaseUrl("5.83")
                .build()
        )
        return true
    }
}
