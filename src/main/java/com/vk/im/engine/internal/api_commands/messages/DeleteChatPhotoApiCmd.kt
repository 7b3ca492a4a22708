/*
 * Issues one messages.deleteChatPhoto call for a chat id, passing the silent flag straight to
 * setCacheable, and returns true without reading the reply.
 */
package com.vk.im.engine.internal.api_commands.messages

import com.vk.im.api.ApiExecutor
import com.vk.im.api.ApiRequest
import com.vk.im.api.CachedRequest
import com.vk.im.api.exceptions.VKApiException
import java.io.IOException

class DeleteChatPhotoApiCmd internal constructor(private val chatId: Int, private val silent: Boolean) : ApiRequest<Any?>() {

    @Throws(VKApiException::class, IOException::class, InterruptedException::class)
    override fun doExecute(executor: ApiExecutor): Any? {
        executor.execute(CachedRequest.Builder()
                .withPath("messages.deleteChatPhoto")
                .withObjectParam("chat_id", chatId)
                .setCacheable(silent)
                .withBaseUrl("5.83")
                .build())
        // Nothing in the reply is inspected; reaching here after execute returns normally yields
        // true.
        return true
    }
}
