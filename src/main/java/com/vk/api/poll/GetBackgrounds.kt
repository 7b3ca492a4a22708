/*
 * Fetches the poll backgrounds and maps each JSON entry to a PollGradient or PollTile by its type
 * string, keeping the server's order.
 */
package com.vk.api.poll

import com.vk.poll.entities.PollBackground
import com.vk.poll.entities.PollGradient
import com.vk.poll.entities.PollTile
import org.json.JSONObject
import sova.api.ApiRequest2

/**
 * Loads the available poll backgrounds; entries of unknown type are skipped.
 */

class GetBackgrounds : ApiRequest2<List<PollBackground>>("polls.getBackgrounds") {

    override fun parseResponse(json: JSONObject): List<PollBackground> {
        val response = json.getJSONArray("response")
        val items = mutableListOf<PollBackground>()
        for (i in 0 until response.length()) {
            val background = response.getJSONObject(i)
            // An entry with no type key makes getString throw, which fails the whole parse rather
            // than skipping that entry.
            when (background.getString("type")) {
                "gradient" -> items.add(PollGradient(background))
                "tile" -> items.add(PollTile(background))
            }
        }
        return items
    }

}
