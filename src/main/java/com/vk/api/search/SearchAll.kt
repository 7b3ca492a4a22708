/*
 * Runs execute.searchAll and flattens the reply into display items. The order is a block of recent
 * profiles, then one item per hint, then an optional suggested query. A query that looks like a
 * profile link or an @ or / shortname adds a text item at the front.
 */
package com.vk.api.search

import com.vk.common.base.Measurable
import com.vk.dto.discover.tiles.TextItem
import com.vk.dto.discover.tiles.UserItem
import com.vk.dto.discover.tiles.UserListItem
import com.vk.stats.StatsSectionNames
import org.json.JSONObject
import sova.x.data.VKList
import java.util.Locale
import java.util.regex.Pattern

class SearchAll(private val query: String?, limit: Int, offset: Int) : BaseSearch("execute.searchAll", query, limit, offset) {

    override fun parseResponse(json: JSONObject): VKList<Measurable> {
        return buildResults(json)
    }

    private fun buildResults(json: JSONObject): VKList<Measurable> {
        val items = VKList<Measurable>()
        val response = json.optJSONObject("response")

        val recent = parseProfiles(response, "recent", true)
        // An empty recent list adds no block at all.
        if (recent != null && recent.size > 0) {
            items.add(UserListItem(recent.toMutableList(), StatsSectionNames.searchAllRecent))
        }

        val hints = parseProfiles(response, "hints", true)
        if (hints != null) {
            for (profile in hints) {
                // Only an empty query tags hints as suggestions; a null query does not equal the
                // empty string, so it gets the plain search tag.
                items.add(UserItem(profile, if ("" == query) StatsSectionNames.searchAllSuggestions else StatsSectionNames.searchAll))
            }
        }

        // A missing response or hints section gives a total of 0.
        val totalCount = response?.optJSONObject("hints")?.optInt("count") ?: 0
        items.setTotal(totalCount)

        val suggestion = parseSuggestedQuery(response, "hints")
        if (suggestion != null) {
            items.add(suggestion)
        }

        // Handle URLs and shortnames
        if (query != null && query.isNotEmpty()) {
            try {
                val urlPattern = Pattern.compile("^(?:(http|https)://)?((?:vk\\.com|vkontakte\\.ru|new\\.vk\\.com)/)([a-zA-Z0-9_\\.\\?=&%-]+)$")
                val matcher = urlPattern.matcher(query.lowercase(Locale.getDefault()))
                if (matcher.matches()) {
                    // The item is inserted at index 0, so it comes before every parsed section.
                    // Matching uses the query lowercased with the default locale, but the item
                    // keeps the original text.
                    items.add(0, TextItem(query))
                } else {
                    val shortnamePattern = Pattern.compile("^(?:@|/)([a-zA-Z0-9_\\.-]+)$")
                    val shortnameMatcher = shortnamePattern.matcher(query)
                    if (shortnameMatcher.matches()) {
                        val username = shortnameMatcher.group(1)
                        // For example, /club_1 captures club_1 and produces the text
                        // vk.com/club_1.
                        items.add(0, TextItem("vk.com/$username"))
                    }
                }
            } catch (ignore: Exception) {
            }
        }

        return items
    }
}
