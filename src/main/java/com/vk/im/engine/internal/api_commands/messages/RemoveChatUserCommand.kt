/*
 * Issues messages.removeChatUser for one chat id and user id, then returns true once the
 * executor's execute call returns; the response is not read.
 */
package com.vk.im.engine.internal.api_commands.messages

import com.vk.im.api.ApiExecutor
import com.vk.im.api.ApiRequest
import com.vk.im.api.CachedRequest

class RemoveChatUserCommand(
        private val chatId: Int,
        private val userId: Int,
        private val deleteForAll: Boolean
) : ApiRequest<Boolean>() {

    override fun doExecute(executor: ApiExecutor): Boolean {
        executor.execute(CachedRequest.Builder()
                .withPath("messages.removeChatUser")
                .withObjectParam("chat_id", chatId)
                .withObjectParam("user_id", userId)
                .setCacheable(deleteForAll)
                .withBaseUrl("5.83")
                .build())
        // True shows only that execute returned, not any result reported by the server.
        return true
    }
}
