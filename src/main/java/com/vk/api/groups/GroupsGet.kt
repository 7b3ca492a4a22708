/*
 * Requests one page of groups.get with extended data. It hands response to
 * PaginationParser.parsePage with Group.PARSER, which builds the VkPaginationList.
 */
package com.vk.api.groups

import com.vk.common.PaginationParser
import com.vk.common.VkPaginationList
import org.json.JSONObject
import sova.api.Group
import sova.api.ApiRequest2

class GroupsGet(offset: Int = 0, count: Int = 0, filter: String? = null, fields: String? = null) : ApiRequest2<VkPaginationList<Group>>("groups.get") {
    init {
        param("offset", offset)
        param("count", count)
        param("extended", 1)

        // filter and fields are left out entirely when null or empty. offset and count are always
        // sent, and both are zero by default.
        if (!filter.isNullOrEmpty()) param("filter", filter)
        if (!fields.isNullOrEmpty()) param("fields", fields)
    }

    override fun parse(json: JSONObject?): VkPaginationList<Group> {
        return PaginationParser.parsePage(json?.optJSONObject("response"), Group.PARSER)
    }

    companion object
}
