/*
 * Builds the request from the cursor and page size, and parses one page into a VKFromList that
 * carries the next cursor and the total.
 */
package com.vk.api.friends

import org.json.JSONObject
import sova.api.ApiRequest2
import sova.x.RequestUserProfile
import sova.x.data.VKFromList

/**
 * One page of friend recommendations, from the cursor [startFrom] (null: the first page); the next cursor is next_from.
 */
class FriendsGetRecommendations(startFrom: String?, count: Int) : ApiRequest2<VKFromList<RequestUserProfile>>("friends.getRecommendations") {
    init {
        // An empty cursor counts as none, so the first page is asked for.
        if (!startFrom.isNullOrEmpty()) {
            param("start_from", startFrom)
        }
        param("count", count)
        param("fields", "photo_100,verified,is_friend,common_count")
    }

    override fun parseResponse(json: JSONObject): Any {
        val response = json.getJSONObject("response")
        val list = VKFromList<RequestUserProfile>(response.optString("next_from", null))
        val items = response.optJSONArray("items")
        if (items != null) {
            for (i in 0 until items.length()) {
                items.optJSONObject(i)?.let { list.add(RequestUserProfile(it).apply { isRecommendation = true }) }
            }
        }
        // With count missing, the total falls back to the items read, e.g. 20 parsed objects give
        // 20.
        list.total = response.optInt("count", list.size)
        return list
    }
}
