/*
 * Sends one messages.markAsImportant call for a set of message ids and reports success.
 */
package com.vk.im.engine.internal.api_commands.messages

import com.vk.im.api.ApiExecutor
import com.vk.im.api.ApiRequest
import com.vk.im.api.CachedRequest
import com.vk.im.engine.utils.JoinUtils
import com.vk.im.engine.utils.collection.IntCollection

/** Marks the messages as important, or no longer important (messages.markAsImportant). */
class MarkAsImportantApiCmd(private val msgIds: IntCollection, private val important: Boolean) : ApiRequest<Boolean>() {

    override fun doExecute(executor: ApiExecutor): Boolean {
        // Ids are joined by commas, so ids 5 and 7 go as "5,7"; the flag goes as "1" or "0".
        executor.execute(CachedRequest.Builder()
                .withPath("messages.markAsImportant")
                .withParam("message_ids", JoinUtils.join(msgIds, ","))
                .withParam("important", if (important) "1" else "0")
                .withBaseUrl("5.83")
                .build())
        // The response body is not read: true comes back whenever execute returns without
        // throwing.
        return true
    }
}
