/*
 * Fetches the messages long-poll server's key, ts and server with SSL requested, returning them in
 * a LongPollServer holder.
 */
package com.vk.api.messages

import org.json.JSONObject
import sova.api.ApiRequest2

class LongPollServerRequest : ApiRequest2<Any>("messages.getLongPollServer") {
    class LongPollServer {
        var key = ""
        var ts = ""
        var server = ""
    }

    init {
        addParam("use_ssl", 1)
    }

    override fun parseResponse(obj: JSONObject): Any? {
        val response = obj.getJSONObject("response")
        val result = LongPollServer()
        // optString leaves a missing field as an empty string; only a missing "response" object
        // throws.
        result.key = response.optString("key")
        result.ts = response.optString("ts")
        result.server = response.optString("server")
        return result
    }
}
