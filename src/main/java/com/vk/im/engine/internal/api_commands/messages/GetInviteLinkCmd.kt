/*
 * Asks messages.getInviteLink for a conversation's invite link, optionally resetting it, and
 * returns the link string read from the reply. The reset flag is sent as 1 or 0, and awaitNetwork
 * goes to setCacheable.
 */
package com.vk.im.engine.internal.api_commands.messages

import com.vk.im.api.ApiExecutor
import com.vk.im.api.ApiRequest
import com.vk.im.api.CachedRequest
import com.vk.im.api.ResponseParser
import org.json.JSONObject

class GetInviteLinkCmd(
    private val peerId: Int,
    private val reset: Boolean,
    private val awaitNetwork: Boolean
) : ApiRequest<String>() {

    override fun doExecute(executor: ApiExecutor): String {
        return executor.executeRequest(
            CachedRequest.Builder()
                .withPath("messages.getInviteLink")
                .withObjectParam("peer_id", peerId)
                .withObjectParam("reset", if (reset) 1 else 0)
                .withBaseUrl("5.83")
                .setCacheable(awaitNetwork)
                .build(),
            InviteLinkParser
        )
    }

    /**
     * A single stateless object, so every command shares the same parser instance.
     */
    private object InviteLinkParser : ResponseParser<String> {

        override fun parse(responseStr: String): String {
            // getJSONObject and getString throw JSONException when response or link is missing.
            // This parser does not wrap that exception.
            return JSONObject(responseStr).getJSONObject("response")
                .getString("link")
        }
    }
}
