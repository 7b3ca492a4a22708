/*
 * Renames a chat with one messages.editChat call carrying chat_id and title, and returns true once
 * execute returns, without reading the reply.
 */
package com.vk.im.engine.internal.api_commands.messages

import com.vk.im.api.ApiExecutor
import com.vk.im.api.ApiRequest
import com.vk.im.api.CachedRequest
import com.vk.im.api.exceptions.VKApiException
import java.io.IOException

class EditChatApiCmd(private val chatId: Int, private val title: String, private val silent: Boolean) : ApiRequest<Any?>() {

    @Throws(VKApiException::class, IOException::class, InterruptedException::class)
    override fun doExecute(executor: ApiExecutor): Any? {
        executor.execute(CachedRequest.Builder()
                .withPath("messages.editChat")
                .withObjectParam("chat_id", chatId)
                .withParam("title", title)
                .setCacheable(silent)
                .withBaseUrl("5.83")
                .build())
        return true
    }
}
