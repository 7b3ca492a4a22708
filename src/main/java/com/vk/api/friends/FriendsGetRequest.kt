/*
 * Builds a friends.get call that asks for names and three photo sizes, ordered by hints. It turns
 * the response object into a page of UserProfile items.
 */
package com.vk.api.friends

import android.text.TextUtils
import com.vk.common.PaginationParser
import com.vk.common.VkPaginationList
import org.json.JSONObject
import sova.x.UserProfile
import sova.api.ApiRequest2

/**
 * Both defaults are 0, so a bare constructor call sends count 0 and offset 0.
 */
class FriendsGetRequest(offset: Int = 0, count: Int = 0) : ApiRequest2<VkPaginationList<UserProfile>>("friends.get") {
    init {
        param("fields", TextUtils.join(",", arrayOf("name", "photo_50", "photo_100", "photo_200")))
        param("order", "hints")
        param("count", count)
        param("offset", offset)
    }

    override fun parse(json: JSONObject?): VkPaginationList<UserProfile> {
        val response = json?.optJSONObject("response")
        return PaginationParser.parsePage<UserProfile>(response, UserProfile.PARSER)
    }
}
