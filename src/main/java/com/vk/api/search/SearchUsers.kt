/*
 * Calls users.search with a fixed field list and optional filters, and maps every profile under
 * response.items to a ProfileItem. Unlike the execute-based searches, gender is sent as its raw
 * value and relation by its id.
 */
package com.vk.api.search

import com.vk.common.base.Measurable
import com.vk.dto.discover.tiles.ProfileItem
import com.vk.search.PeopleSearchParams
import org.json.JSONObject
import sova.x.data.VKList

class SearchUsers(private val query: String?, limit: Int, offset: Int, params: PeopleSearchParams?) :
    BaseSearch("users.search", query, limit, offset) {

    init {
        param(
            "fields",
            "name,screen_name,photo_50,photo_100,photo_200,verified,online,online,trending,city"
        )
        if (params != null) {
            if (params.countryId > 0) {
                param("country_id", params.countryId)
            }
            if (params.cityId > 0) {
                param("city_id", params.cityId)
            }
            // sex is sent whenever params exists, whatever its value, including the default.
            param("sex", params.gender)
            if (params.ageFrom > 0) {
                param("age_from", params.ageFrom)
            }
            if (params.ageTo > 0) {
                param("age_to", params.ageTo)
            }
            val relation = params.relation
            if (relation !== PeopleSearchParams.DEFAULT_RELATION) {
                param("status", relation.id)
            }
        }
    }

    override fun parseResponse(json: JSONObject): VKList<Measurable> {
        val items = VKList<Measurable>()
        // Items are plain user objects, so each one becomes a UserProfile with its description
        // copied.
        val profiles = parseProfiles(json, "response", false)
        if (profiles != null) {
            for (profile in profiles) {
                items.add(ProfileItem(profile))
            }
        }
        // The total is the response count, which falls back to 0 when the key is absent.
        items.setTotal(json.optJSONObject("response").optInt("count", 0))
        return items
    }
}
