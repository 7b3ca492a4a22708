package com.vk.api.search

import com.vk.common.base.Measurable
import com.vk.dto.discover.search.SearchRestoreUserItem
import com.vk.search.PeopleSearchParams
import org.json.JSONObject
import sova.x.data.VKList

/**
 * The people search of the account restore screen: the same search with the same filters, whose
 * results are only the found users, one row each.
 */
class SearchRestorePeople(query: String?, limit: Int, offset: Int, params: PeopleSearchParams?) : SearchPeople(query, limit, offset, params) {

    override fun parseResponse(json: JSONObject): VKList<Measurable> {
        val items = VKList<Measurable>()
        val response = json.optJSONObject("response")
        parseProfiles(response, "search", true)?.forEach { items.add(SearchRestoreUserItem(it)) }
        items.setTotal(response?.optJSONObject("search")?.optInt("count") ?: 0)
        return items
    }
}
