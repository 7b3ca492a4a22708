/*
 * Runs groups.search for query q with a fixed field list and parses the page the same way as
 * GroupsGet.
 */
package com.vk.api.groups

import android.text.TextUtils
import com.vk.common.PaginationParser
import com.vk.common.VkPaginationList
import org.json.JSONObject
import sova.api.Group
import sova.api.ApiRequest2

class GroupsSearch(q: String?, offset: Int, count: Int) : ApiRequest2<VkPaginationList<Group>>("groups.search") {
    init {
        param("q", q)
        // Joins to "name,photo_50,photo_100,photo_200", so the same four fields go with every
        // search.
        param("fields", TextUtils.join(",", arrayOf("name", "photo_50", "photo_100", "photo_200")))
        param("offset", offset)
        param("count", count)
    }

    override fun parse(json: JSONObject?): VkPaginationList<Group> {
        return PaginationParser.parsePage(json?.optJSONObject("response"), Group.PARSER)
    }

}
