/*
 * Maps a JSON object's keys onto a GeoLocation and returns null for null input.
 */
package com.vk.dto.common

import org.json.JSONObject

object GeoLocationParser {

    @JvmStatic
    fun parse(companion: GeoLocation.Companion, json: JSONObject?): GeoLocation? = json?.run {
        // Absent keys fall back to 0, 0.0 or an empty string, so the string fields come out
        // non-null here. The key id fills locationId and type fills placeType.
        GeoLocation(
            optInt("id", 0),
            optInt("checkins", 0),
            optInt("type", 0),
            optInt("group_id", 0),
            optInt("distance", 0),
            optDouble("latitude", 0.0),
            optDouble("longitude", 0.0),
            optString("title", ""),
            optString("group_photo", ""),
            optString("address", ""),
            optString("city", ""),
            optString("country", "")
        )
    }
}
