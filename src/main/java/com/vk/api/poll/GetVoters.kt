/*
 * Requests the users who chose the given poll answers, with paging, a friends-only switch and
 * optional filters. getResponse extracts the users object, and ParsedRequest parses it with the
 * shared profileParser, turning each user into a UserProfile. Filters are added only when
 * filterParams is not null.
 */
package com.vk.api.poll

import com.vk.poll.entities.PollFilterParams
import org.json.JSONObject
import sova.x.UserProfile
import sova.api.ParsedRequest
import sova.x.data.ResponseParser

/**
 * Returns profiles of users who selected specific answers in a poll
 */

class GetVoters(ownerId: Int, pollId: Int, answerIds: List<Int>, friendsOnly: Boolean, offset: Int, count: Int, filterParams: PollFilterParams?)
    : ParsedRequest<UserProfile>("polls.getVoters", profileParser) {

    init {
        param("owner_id", ownerId)
        param("poll_id", pollId)
        param("friends_only", if (friendsOnly) 1 else 0)
        param("answer_ids", answerIds.joinToString(","))
        param("count", count)
        param("offset", offset)
        param("extended", 1)
        param("fields", "online,photo_200,photo_100,photo_50")
        if (filterParams != null) {
            PollFilterParams.fillRequest(filterParams, this)
        }
    }

    /**
     * Only the first element of the response array is read; any later elements are ignored, and an
     * empty array throws.
     */
    override fun getResponse(json: JSONObject): JSONObject {
        return json.getJSONArray("response").getJSONObject(0).getJSONObject("users")
    }

    companion object Defaults {

        private val profileParser = object : ResponseParser<UserProfile> {
            override fun parse(json: JSONObject): UserProfile {
                return UserProfile(json)
            }
        }

    }

}
