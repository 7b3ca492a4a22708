/*
 * Runs a friend search through an execute method. The response holds two paged blocks: matching
 * friends and other matching users. Both are parsed with the same profile parser, merged into one
 * page, and returned together with the friends_count value.
 */
package com.vk.api.friends

import android.text.TextUtils
import com.vk.common.PaginationParser
import com.vk.common.VkPaginationList
import org.json.JSONObject
import sova.x.UserProfile
import sova.api.ApiRequest2

class SearchFriendsRequest(q: String, offset: Int, count: Int) : ApiRequest2<SearchFriendsResult>("execute.searchFriends") {
    init {
        param("q", q)
        param("fields", TextUtils.join(",", arrayOf("name", "photo_50", "photo_100", "photo_200")))
        // Offset and count are sent as strings here, not as ints.
        param("offset", offset.toString())
        param("count", count.toString())
    }

    override fun parse(json: JSONObject?): SearchFriendsResult {
        val response = json?.optJSONObject("response")
        val friendsJson = response?.optJSONObject("friends")
        val friends = PaginationParser.parsePage<UserProfile>(friendsJson, UserProfile.PARSER)
        val usersJson = response?.optJSONObject("users")
        val users = PaginationParser.parsePage<UserProfile>(usersJson, UserProfile.PARSER)
        // A missing field, or a missing response, gives 0.
        val friendsCount = response?.optInt("friends_count") ?: 0

        // Friends first, then other users
        val sortedUsers = ArrayList<UserProfile>(friends.items.size + users.items.size)
        sortedUsers.addAll(friends.items)
        sortedUsers.addAll(users.items)
        // The total is the sum of the two server counts, and the flag is true while fewer items
        // are held. For example, friends with count 3 and 3 items plus users with count 10 and 5
        // items give a total of 13 and 8 items, so the flag is true.
        val count = friends.count + users.count
        val usersPage = VkPaginationList<UserProfile>(sortedUsers, count, sortedUsers.size < count)
        return SearchFriendsResult(usersPage, friendsCount)
    }
}
