/*
 * Issues messages.unpin for one peer and returns true once the executor's execute call returns,
 * without reading the response.
 */
package com.vk.im.engine.internal.api_commands.messages

import com.vk.im.api.ApiExecutor
import com.vk.im.api.ApiRequest
import com.vk.im.api.CachedRequest

class UnpinMessageCommand(private val peerId: Int, private val groupMode: Boolean) : ApiRequest<Boolean>() {
    override fun doExecute(executor: ApiExecutor): Boolean {
        executor.execute(CachedRequest.Builder()
                .withPath("messages.unpin")
                .withObjectParam("peer_id", peerId)
                .setCacheable(groupMode)
                .withBaseUrl("5.83")
                .build())
        return true
    }
}
