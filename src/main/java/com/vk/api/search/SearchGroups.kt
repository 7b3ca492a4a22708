/*
 * Runs execute.searchGroups with optional filters and builds a display list. Important hints form
 * one block, then recommendations and search results follow as single items, then a suggested
 * query. Filter parameters are added mostly when they differ from their defaults, and the total is
 * the search section's count.
 */
package com.vk.api.search

import com.vk.dto.discover.tiles.UserItem
import com.vk.dto.discover.tiles.UserListItem
import com.vk.search.GroupsSearchParams
import com.vk.stats.StatsSectionNames
import org.json.JSONObject
import sova.x.data.VKList
import com.vk.common.base.Measurable

class SearchGroups(query: String?, limit: Int, offset: Int, params: GroupsSearchParams?) :
    BaseSearch("execute.searchGroups", query, limit, offset) {

    init {
        if (params != null) {
            param("sort", params.sortType.apiValue)
            val groupType = params.communityType
            // The type is compared by identity, so it is sent only when it is not the default
            // community type object.
            if (groupType !== GroupsSearchParams.defaultCommunityType) {
                param("type", params.communityType.apiValue)
            }
            if (params.countryId > 0) {
                param("country_id", params.countryId)
            }
            if (params.cityId > 0) {
                param("city_id", params.cityId)
            }
            param("safe_search", if (params.safeSearch) 1 else 0)
            // future_events is 1 only when it was requested and the community type is EVENT;
            // otherwise 0 is sent.
            param("future_events", if (params.futureEvents && params.communityType === GroupsSearchParams.CommunityType.EVENT) 1 else 0)
        }
        // hints is 1 only when the query is null or blank and params is non-null and reports
        // isEmpty; null params always send 0.
        param("hints", if ((query == null || query.isBlank()) && params != null && params.isEmpty()) 1 else 0)
    }

    override fun parseResponse(json: JSONObject): VKList<Measurable> {
        val items = VKList<Measurable>()
        val response = json.optJSONObject("response")

        val hints = parseProfiles(response, "hints", true)
        if (hints != null && hints.size > 0) {
            items.add(UserListItem(hints.toMutableList(), StatsSectionNames.searchGroupsImportant))
        }

        val recommendations = parseProfiles(response, "recommendations", true)
        if (recommendations != null) {
            for (profile in recommendations) {
                items.add(UserItem(profile, StatsSectionNames.searchGroupsRec))
            }
        }

        val search = parseProfiles(response, "search", true)
        if (search != null) {
            for (profile in search) {
                items.add(UserItem(profile, StatsSectionNames.searchGroups))
            }
        }

        val suggestion = parseSuggestedQuery(response, "search")
        if (suggestion != null) {
            items.add(suggestion)
        }

        // getInt throws if the search section exists without a count, while a missing section
        // gives 0.
        val totalCount = response?.optJSONObject("search")?.getInt("count") ?: 0
        items.setTotal(totalCount)

        return items
    }
}
