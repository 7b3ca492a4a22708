package com.vk.api.poll

import org.json.JSONArray
import org.json.JSONObject
import sova.api.ApiRequest2
import sova.x.attachments.PollAttachment

/**
 * Creates a poll of the owner with the question and the answers; answers with the created poll.
 */
class CreatePoll(ownerId: Int, question: String, answers: List<String>) : ApiRequest2<PollAttachment>("polls.create") {

    init {
        param("owner_id", ownerId)
        param("question", question)
        param("add_answers", JSONArray(answers).toString())
    }

    override fun parseResponse(json: JSONObject): PollAttachment {
        return PollAttachment(json.getJSONObject("response"))
    }
}
