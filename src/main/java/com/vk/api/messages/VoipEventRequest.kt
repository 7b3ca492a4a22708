/*
 * Sends a VoIP event to a peer as the message text, carrying the event's JSON serialized to a
 * string, and returns the integer response.
 */
package com.vk.api.messages

import org.json.JSONObject
import sova.api.ApiRequest2

class VoipEventRequest(peerId: Int, event: JSONObject, randomId: Int) : ApiRequest2<Int?>("messages.sendVoipEvent") {

    companion object {
        val firstEventCode = 926
        val secondEventCode = 923
        val thirdEventCode = 928

        /**
         * A missing or non-integer "response" yields null instead of an exception.
         */
        private fun parseInteger(obj: JSONObject): Int? {
            try {
                return obj.getInt("response")
            } catch (e: Exception) {
                return null
            }
        }
    }

    init {
        addParam("peer_id", peerId)
        addParam("random_id", randomId)
        addParam("message", event.toString())
    }

    override fun parseResponse(obj: JSONObject): Int? {
        return parseInteger(obj)
    }
}
