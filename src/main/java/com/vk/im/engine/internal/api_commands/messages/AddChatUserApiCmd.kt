/*
 * Sends one messages.addChatUser call with the chat and user ids. The silent flag is passed
 * unchanged to setCacheable, and the reply body is never read.
 */
package com.vk.im.engine.internal.api_commands.messages

import com.vk.im.api.ApiExecutor
import com.vk.im.api.ApiRequest
import com.vk.im.api.CachedRequest
import com.vk.im.api.exceptions.VKApiException
import java.io.IOException

class AddChatUserApiCmd internal constructor(private val chatId: Int, private val userId: Int, private val silent: Boolean) : ApiRequest<Any?>() {

    @Throws(VKApiException::class, IOException::class, InterruptedException::class)
    override fun doExecute(executor: ApiExecutor): Any? {
        executor.execute(CachedRequest.Builder()
                .withPath("messages.addChatUser")
                .withObjectParam("chat_id", chatId)
                .withObjectParam("user_id", userId)
                .setCacheable(silent)
                .withBaseUrl("5.83")
                .build())
        // The response is discarded, so true comes back whenever execute returns without throwing.
        return true
    }
}
