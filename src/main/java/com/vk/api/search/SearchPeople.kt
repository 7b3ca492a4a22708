/*
 * Runs execute.searchPeople with optional demographic filters and builds a display list from the
 * hints, recommendations, catalog and search sections, in that order. Both the class and
 * parseResponse are open, so a subclass can change how sections map to items. Here the total comes
 * from the search section's count.
 */
package com.vk.api.search

import com.vk.common.base.Measurable
import com.vk.dto.discover.tiles.UserItem
import com.vk.dto.discover.tiles.UserListItem
import com.vk.search.PeopleSearchParams
import com.vk.stats.StatsSectionNames
import org.json.JSONObject
import sova.x.data.VKList

open class SearchPeople(query: String?, limit: Int, offset: Int, params: PeopleSearchParams?) :
    BaseSearch("execute.searchPeople", query, limit, offset) {

    init {
        if (params != null) {
            if (params.countryId > 0) {
                param("country_id", params.countryId)
            }
            if (params.cityId > 0) {
                param("city_id", params.cityId)
            }
            val gender = params.gender
            // Gender values other than the two constants send no sex parameter.
            if (gender == PeopleSearchParams.GENDER_MALE) {
                param("sex", "male")
            } else if (gender == PeopleSearchParams.GENDER_FEMALE) {
                param("sex", "female")
            }
            if (params.ageFrom > 0) {
                param("age_from", params.ageFrom)
            }
            if (params.ageTo > 0) {
                param("age_to", params.ageTo)
            }
            val relation = params.relation
            // The relation is compared by identity and sent as its apiValue.
            if (relation !== PeopleSearchParams.DEFAULT_RELATION) {
                param("status", relation.apiValue)
            }
        }
        // hints is 1 only when the query is null or blank and params is non-null and reports
        // isEmpty.
        param("hints", if ((query == null || query.isBlank()) && params != null && params.isEmpty()) 1 else 0)
    }

    override open fun parseResponse(json: JSONObject): VKList<Measurable> {
        val items = VKList<Measurable>()
        val response = json.optJSONObject("response")

        val hints = parseProfiles(response, "hints", true)
        if (hints != null && hints.size > 0) {
            items.add(UserListItem(hints.toMutableList(), StatsSectionNames.searchPeopleImportant))
        }

        // Recommendations are parsed in plain mode, not through ProfileParser, so each item is
        // read as a user object directly.
        val recommendations = parseProfiles(response, "recommendations", false)
        if (recommendations != null) {
            for (profile in recommendations) {
                items.add(UserItem(profile, StatsSectionNames.searchPeopleRec))
            }
        }

        // The catalog is read only when recommendations are missing or empty, and its items share
        // the recommendation stats tag.
        if (recommendations == null || recommendations.size == 0) {
            val catalog = parseProfiles(response, "catalog", true)
            if (catalog != null) {
                for (profile in catalog) {
                    items.add(UserItem(profile, StatsSectionNames.searchPeopleRec))
                }
            }
        }

        val search = parseProfiles(response, "search", true)
        if (search != null) {
            for (profile in search) {
                items.add(UserItem(profile, StatsSectionNames.searchPeople))
            }
        }

        val suggestion = parseSuggestedQuery(response, "search")
        if (suggestion != null) {
            items.add(suggestion)
        }

        // A missing search section gives a total of 0; a search section without a count makes
        // getInt throw.
        val totalCount = response?.optJSONObject("search")?.getInt("count") ?: 0
        items.setTotal(totalCount)

        return items
    }
}
