/*
 * Deletes a whole conversation by peer id with one messages.deleteConversation call and returns
 * the Int the nested parser extracts. The peer id is checked in the initializer, so an invalid id
 * fails on construction before any request is built.
 */
package com.vk.im.engine.internal.api_commands.messages

import com.vk.im.api.ApiExecutor
import com.vk.im.api.ApiRequest
import com.vk.im.api.CachedRequest
import com.vk.im.api.ResponseParser
import com.vk.im.api.exceptions.VKApiException
import com.vk.im.engine.internal.IdValidator
import com.vk.im.engine.internal.api_commands.Preconditions
import java.io.IOException
import org.json.JSONObject

class DeleteConversationApiCmd internal constructor(private val peerId: Int, private val silent: Boolean) : ApiRequest<Any?>() {

    init {
        // requireValue receives the name, the value and the validity result, and it runs before
        // doExecute can ever be called.
        Preconditions.requireValue("peerId", peerId, IdValidator.isValidPeerId(peerId))
    }

    // Returns the id of the last deleted message, 0 if absent
    private class DeleteConversationParser : ResponseParser<Int> {
        override fun parse(json: String): Int {
            // getJSONObject throws JSONException when the outer response object is missing; only
            // the inner last_deleted_id key falls back to 0.
            return JSONObject(json)
                    .getJSONObject("response")
                    .optInt("last_deleted_id", 0)
        }
    }

    @Throws(VKApiException::class, IOException::class, InterruptedException::class)
    override fun doExecute(executor: ApiExecutor): Any? {
        // The parsed Int is returned as Any? to fit the ApiRequest<Any?> signature.
        return executor.executeRequest(CachedRequest.Builder()
                .withPath("messages.deleteConversation")
                .withObjectParam("peer_id", peerId)
                .withParam("api_version", "5.83")
                .setCacheable(silent)
                .withBaseUrl("5.83")
                .build(), DeleteConversationParser())
    }


}
