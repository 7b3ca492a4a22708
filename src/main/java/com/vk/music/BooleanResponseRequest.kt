/*
 * Wraps an API method whose reply is a number and turns it into a Boolean, where any nonzero
 * "response" value counts as true.
 */
package com.vk.music

import org.json.JSONObject
import sova.api.ApiRequest2
import sova.app.utils.L

class BooleanResponseRequest private constructor(method: String) : ApiRequest2<Boolean>(method) {

    companion object {
        private fun parseResponse(json: JSONObject): Boolean {
            // A missing or non-integer "response" field is logged and yields false instead of
            // throwing.
            var result = false
            try {
                result = json.getInt("response") != 0
            } catch (e: Exception) {
                L.d(e)
            }
            return result
        }
    }

    override fun parse(json: JSONObject): Any {
        return BooleanResponseRequest.parseResponse(json)
    }
}
