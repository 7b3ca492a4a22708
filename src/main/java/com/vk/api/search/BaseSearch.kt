/*
 * Shared base for the search requests. init sets the query, limit, offset and func_v parameters,
 * and subclasses call the companion parsers from parseResponse. parseProfiles reads the items
 * array under a section key, either through ProfileParser for wrapped entries or as plain
 * UserProfile objects. parseSuggestedQuery turns the first suggestion of a section into a
 * LinkItem.
 */
package com.vk.api.search

import com.vk.common.base.Measurable
import com.vk.dto.discover.tiles.LinkItem
import org.json.JSONObject
import sova.x.UserProfile
import sova.api.ApiRequest2
import sova.x.data.VKList

abstract class BaseSearch(
    method: String,
    query: String?,
    limit: Int,
    offset: Int
) : ApiRequest2<VKList<Measurable>>(method) {

    init {
        // A null or empty query sends no q parameter, but a blank query made only of spaces is
        // still sent.
        if (!query.isNullOrEmpty()) {
            param("q", query)
        }
        param("limit", limit)
        param("offset", offset)
        param("func_v", 1)
    }

    companion object {
        /**
         * A single ProfileParser instance is shared by every search through the companion.
         */
        private val parser: ProfileParser = ProfileParser()

        /**
         * Returns null when the section or its items array is missing, and an empty list when
         * items has no entries. Non-object entries are skipped in both modes. The plain mode
         * copies description itself, because UserProfile(item) is used directly.
         */
        fun parseProfiles(json: JSONObject?, key: String, isPeopleOrGroups: Boolean): ArrayList<UserProfile>? {
            val items = json?.optJSONObject(key)?.optJSONArray("items")
            if (isPeopleOrGroups) {
                // Each item wraps a profile, user or group object
                if (items == null) {
                    return null
                }
                val profiles = ArrayList<UserProfile>()
                val length = items.length()
                for (i in 0 until length) {
                    val item = items.optJSONObject(i) ?: continue
                    profiles.add(parser.parseItem(item))
                }
                return profiles
            } else {
                if (items == null) {
                    return null
                }
                val profiles = ArrayList<UserProfile>()
                val length = items.length()
                for (i in 0 until length) {
                    val item = items.optJSONObject(i) ?: continue
                    val profile = UserProfile(item)
                    profile.description = item.optString("description")
                    profiles.add(profile)
                }
                return profiles
            }
        }

        fun parseSuggestedQuery(json: JSONObject?, key: String): LinkItem? {
            val obj = json?.optJSONObject(key) ?: return null
            val suggestions = obj.optJSONArray("suggested_queries") ?: return null
            if (suggestions.length() > 0) {
                val title = suggestions.getString(0)
                // Only a non-blank first suggestion produces a LinkItem; later suggestions are
                // never looked at.
                if (title?.isNotBlank() == true) {
                    return LinkItem(title)
                }
            }
            return null
        }
    }
}
