package com.vk.poll.entities

import org.json.JSONObject

/**
 * What a poll's voters can be filtered by (the "get_voters_criteria" part of
 * execute.pollsGetExtraWithCriteria): the voters' countries, each with its cities.
 */
class VotersCriteria(json: JSONObject) {

    val countries: List<PollCityGroup> = json.optJSONArray("countries")?.let { array ->
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map { PollCityGroup(it) }
    } ?: emptyList()
}
