/*
 * Parses the response by first indexing all profiles by user id. It then lets
 * FriendRequestsNotificationsRequest.parseRequests build both request lists from that index and
 * the users list, and reads the recommendations itself.
 */
package com.vk.api.friends

import com.vk.dto.requests.UserRequestLists
import org.json.JSONObject
import sova.api.ApiRequest2
import sova.x.RequestUserProfile
import sova.x.UserProfile
import sova.x.data.Friends
import sova.x.data.VKFromList
import sova.x.data.VKList

/**
 * The first page of the friend requests screen in one call: the new requests ("friends"), the
 * viewed ones ("requests"), both {count, items} of request items whose users come in "profiles",
 * and a first page of [count] recommendations ({next_from, items} of users).
 */
class FriendRequestsRequest(count: Int) : ApiRequest2<UserRequestLists>("execute.getFriendRequests") {

    init {
        param("count", count)
        param("need_mutual", 1)
        param("need_messages", 1)
        param("fields", "online,photo_50,photo_100,photo_200,career,city,country,education,verified,common_count")
    }

    override fun parse(json: JSONObject): UserRequestLists {
        val users = ArrayList<UserProfile>()
        // users is passed to Friends.getFriends and then to both parseRequests calls.
        Friends.getFriends(users)
        val result = json.getJSONObject("response")
        // Keyed by uid so that request items can be matched to their user; with a duplicate uid,
        // the later profile wins.
        val profilesById = android.util.SparseArray<RequestUserProfile>()
        result.optJSONArray("profiles")?.let { profiles ->
            for (i in 0 until profiles.length()) {
                profiles.optJSONObject(i)?.let { val f = RequestUserProfile(UserProfile(it)); profilesById.put(f.uid, f) }
            }
        }
        // A missing section gives an empty list, not an error.
        val friends = result.optJSONObject("friends")?.let { FriendRequestsNotificationsRequest.parseRequests(it, users, profilesById) } ?: VKList()
        val requests = result.optJSONObject("requests")?.let { FriendRequestsNotificationsRequest.parseRequests(it, users, profilesById) } ?: VKList()
        val recommendations = VKFromList<RequestUserProfile>()
        result.optJSONObject("recommendations")?.let { r ->
            recommendations.nextFrom = r.optString("next_from", null)
            r.optJSONArray("items")?.let { items ->
                for (i in 0 until items.length()) {
                    items.optJSONObject(i)?.let { recommendations.add(RequestUserProfile(it).apply { isRecommendation = true }) }
                }
            }
            // Without count, the total is the number of items parsed, e.g. 4 items give 4; entries
            // that are not objects are skipped and not counted.
            recommendations.total = r.optInt("count", recommendations.size)
        }
        return UserRequestLists(friends, requests, recommendations)
    }
}
