/*
 * Requests the answers limit for an owner and returns the answers_limit integer from the response
 * object; a missing key makes getInt throw.
 */
package com.vk.api.poll

import org.json.JSONObject
import sova.api.ApiRequest2

/**
 * Obtain limits for answers
 */

class GetAnswersLimit(ownerId: Int) : ApiRequest2<Int>("polls.getAnswersLimit") {

    init {
        param("owner_id", ownerId)
    }

    override fun parseResponse(json: JSONObject): Int {
        val response = json.getJSONObject("response")
        return response.getInt("answers_limit")
    }

}
