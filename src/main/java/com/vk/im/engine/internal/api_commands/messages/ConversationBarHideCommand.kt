/*
 * Issues a messages.conversationBarHide call for one peer and returns true once the executor's
 * execute call returns, without reading the response.
 */
package com.vk.im.engine.internal.api_commands.messages

import com.vk.im.api.ApiExecutor
import com.vk.im.api.ApiRequest
import com.vk.im.api.CachedRequest

class ConversationBarHideCommand(private val peerId: Int,
                                 private val hidden: Boolean) : ApiRequest<Boolean>() {
    override fun doExecute(executor: ApiExecutor): Boolean {
        executor.execute(CachedRequest.Builder()
                .withPath("messages.conversationBarHide")
                .withObjectParam("peer_id", peerId)
                .setCacheable(hidden)
                .withBaseUrl("5.83")
                .build())
        // Nothing is parsed, so callers learn only that the call completed.
        return true
    }
}
