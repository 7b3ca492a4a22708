/*
 * Pairs a poll read from the get_extra_result object with optional voters criteria from
 * get_voters_criteria. The poll part is required and throws if absent, while the criteria part
 * falls back to null.
 */
package com.vk.poll.entities

import org.json.JSONObject

public class PollResult private constructor(val poll: Poll2, val votersCriteria: VotersCriteria?) {

    public constructor(json: JSONObject) : this(
        Poll2(json.getJSONObject("get_extra_result")),
        parseVotersCriteria(json)
    )

    companion object {
        // Voters criteria are optional; any failure while reading them yields null
        private fun parseVotersCriteria(json: JSONObject): VotersCriteria? {
            return try {
                VotersCriteria(json.getJSONObject("get_voters_criteria"))
            } catch (error: Throwable) {
                null
            }
        }
    }
}
