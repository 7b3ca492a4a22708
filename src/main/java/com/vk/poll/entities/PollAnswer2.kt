/*
 * Holds one poll answer read from JSON: id, text, vote count, rate narrowed to float, and the user
 * count and user ids from the nested users object.
 */
package com.vk.poll.entities

import com.vk.core.extensions.toIntArray
import org.json.JSONObject

public class PollAnswer2 private constructor(
    val id: Int,
    val text: String,
    val votes: Int,
    val rate: Float,
    private val userCount: Int,
    val userIds: List<Int>
) {

    /**
     * Every key uses a throwing getter, so any missing field raises JSONException.
     */
    public constructor(json: JSONObject) : this(
        json.getInt("id"),
        json.getString("text"),
        json.getInt("votes"),
        json.getDouble("rate").toFloat(),
        json.getJSONObject("users").getInt("count"),
        json.getJSONObject("users").getJSONArray("items").toIntArray().toList()
    )

}
