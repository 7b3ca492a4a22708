/*
 * Builds a poll from a JSON object: its vote total, the set of chosen answer ids, the parsed
 * answers and a map of profile owners keyed by user id. The public constructor reads every part
 * from the JSON and passes them to the private one, and the companion helper builds the owners
 * map.
 */
package com.vk.poll.entities

import android.util.SparseArray
import com.vk.core.extensions.toIntArray
import com.vk.dto.newsfeed.Owner
import org.json.JSONObject

public class Poll2 private constructor(val votes: Int, val answerIds: Set<Int>, val answers: List<PollAnswer2>, val owners: SparseArray<Owner>) {

    public constructor(json: JSONObject) : this(
        json.getInt("votes"),
        json.optJSONArray("answer_ids")?.toIntArray()?.toSet() ?: emptySet(),
        json.getJSONArray("answers")?.let { array ->
            val list = ArrayList<PollAnswer2>()
            for (i in 0 until array.length()) {
                // Entries that are not JSON objects are skipped
                array.optJSONObject(i)?.let { list.add(PollAnswer2(it)) }
            }
            list
        } ?: emptyList(),
        getPollFromJsonObject(json)
    )

    companion object {
        private fun getPollFromJsonObject(json: JSONObject): SparseArray<Owner> {
            val profiles = SparseArray<Owner>()
            val jsonProfiles = json.optJSONArray("profiles")
            if (jsonProfiles != null) {
                for (i in 0 until jsonProfiles.length()) {
                    val obj = jsonProfiles.getJSONObject(i)
                    val userId = obj.getInt("id")
                    // A repeated id replaces the earlier entry, so the last profile with that id
                    // is kept.
                    profiles.put(userId, Owner.fromUser(obj))
                }
            }
            return profiles
        }
    }

}
