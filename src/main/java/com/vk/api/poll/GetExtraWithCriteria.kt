/*
 * Sends the pollsGetExtraWithCriteria execute request for a set of poll answers and wraps the
 * response object in a PollResult. All parameters are fixed in init, and
 * PollFilterParams.fillRequest appends the filter fields. isErrorAllowed lets a caller treat two
 * API error codes as acceptable.
 */
package com.vk.api.poll

import com.vk.poll.entities.PollFilterParams
import com.vk.poll.entities.PollResult
import org.json.JSONObject
import sova.api.ApiRequest2

/**
 * Loads extra statistics for the given poll answers, filtered by the given criteria
 */

class GetExtraWithCriteria(ownerId: Int, pollId: Int, isBoard: Boolean, answerIds: List<Int>, filterParams: PollFilterParams?)
    : ApiRequest2<PollResult>("execute.pollsGetExtraWithCriteria") {

    init {
        param("owner_id", ownerId)
        param("poll_id", pollId)
        param("is_board", if (isBoard) 1 else 0)
        param("count", 5)
        param("fields", "photo_50,photo_100")
        param("name_case", "nom")
        param("extended", 1);
        // Answer ids are joined with commas, so [3, 7] is sent as 3,7; an empty list sends an
        // empty string.
        param("answer_ids", answerIds.joinToString(","))
        PollFilterParams.fillRequest(filterParams, this)
        param("func_v", 1)
    }

    override fun parseResponse(json: JSONObject): PollResult {
        val response = json.getJSONObject("response")
        return PollResult(response)
    }

    fun isErrorAllowed(code: Int): Boolean {
        return code == 100 || code == 253
    }

}
