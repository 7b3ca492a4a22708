/*
 * Deletes a set of messages in one messages.delete call. The ids go out as one comma-joined
 * message_ids string, and the two options go out as "1" or "0". An empty collection returns early
 * without a request.
 */
package com.vk.im.engine.internal.api_commands.messages

import com.vk.im.api.ApiExecutor
import com.vk.im.api.ApiRequest
import com.vk.im.api.CachedRequest
import com.vk.im.api.exceptions.VKApiException
import com.vk.im.engine.utils.JoinUtils
import com.vk.im.engine.utils.collection.IntCollection
import java.io.IOException

class DeleteMessagesApiCmd internal constructor(private val msgIds: IntCollection,
        private val deleteForAll: Boolean,
        private val spam: Boolean,
        private val ignoreCache: Boolean) : ApiRequest<Any?>() {

    @Throws(VKApiException::class, IOException::class, InterruptedException::class)
    override fun doExecute(executor: ApiExecutor): Any? {
        // With no ids there is nothing to send, so true is returned and the executor is never
        // called.
        if (msgIds.isEmpty()) {
            return true
        }
        val builder = CachedRequest.Builder()
                .withPath("messages.delete")
        val intList = JoinUtils.join(msgIds, ",")
        executor.execute(builder
                .withParam("message_ids", intList)
                .withParam("spam", if (spam) "1" else "0")
                .withParam("delete_for_all", if (deleteForAll) "1" else "0")
                .setCacheable(ignoreCache)
                .withBaseUrl("5.83")
                .build())
        return true
    }
}
