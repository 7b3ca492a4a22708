/*
 * Loads incoming friend requests through an execute method, asking for mutual friends and request
 * messages. The response's profiles array is first indexed by user id. Each request item is then
 * matched to its profile, given its message and sort date, and linked to the caller's own friend
 * list through parseMutual. If the profiles array is absent, an empty list is returned.
 */
package com.vk.api.friends

import android.util.SparseArray
import org.json.JSONObject
import sova.x.RequestUserProfile
import sova.x.UserProfile
import sova.api.ApiRequest2
import sova.x.data.Friends
import sova.x.data.ResponseParser
import sova.x.data.VKList

class FriendRequestsNotificationsRequest(count: Int, offset: Int) : ApiRequest2<VKList<RequestUserProfile>>("execute.getFriendRequestsNotifications") {

    companion object {

        /**
         * Builds the list only when a profile lookup table is supplied; users is the friend list
         * used to resolve mutual friends for each request.
         */
        fun parseRequests(json: JSONObject, users: ArrayList<UserProfile>, profilesById: SparseArray<RequestUserProfile>?): VKList<RequestUserProfile> {
            if (profilesById != null) {
                return VKList<RequestUserProfile>(json, object : ResponseParser<RequestUserProfile> {
                    override fun parse(json: JSONObject): RequestUserProfile {
                        val userId = json.getInt("user_id")
                        // The request item gives only a user id, so the profile details come from
                        // the table built in parse.
                        val f = RequestUserProfile(profilesById.get(userId))
                        f.message = json.optString("message")
                        // Sorting uses the date already held on the wrapped profile.
                        f.sortDate = f.date
                        RequestUserProfile.parseMutual(f, json.optJSONObject("mutual"), users)
                        return f
                    }
                })
            } else {
                // Without a lookup table no item can be resolved, so an empty list stands in.
                return VKList<RequestUserProfile>()
            }
        }
    }

    init {
        param("count", count)
        param("offset", offset)
        // need_mutual and need_messages make each item carry mutual friends and a message, which
        // the parser above reads.
        param("sort", 0)
        param("need_mutual", 1)
        param("need_messages", 1)
        param("fields", "online,photo_50,photo_100,photo_200,career,city,country,education")
    }

    override fun parse(json: JSONObject): VKList<RequestUserProfile> {
        val users = ArrayList<UserProfile>()
        // Collects the current friend list, which parseMutual uses for every request item.
        Friends.getFriends(users)
        val result = json.getJSONObject("response")

        // Requesting users keyed by id, looked up when the request items are parsed
        val profilesJson = result.optJSONArray("profiles")
        var profilesById: SparseArray<RequestUserProfile>? = null
        if (profilesJson != null) {
            profilesById = SparseArray<RequestUserProfile>()
            val count = profilesJson.length()
            for (i in 0..count - 1) {
                val userJson = profilesJson.optJSONObject(i)
                if (userJson != null) {
                    // Profile entries that are not objects are skipped and do not appear in the
                    // table.
                    val f = RequestUserProfile(UserProfile(userJson))
                    profilesById!!.put(f.uid, f)
                }
            }
        }

        var list: VKList<RequestUserProfile>? = null
        if (profilesById != null) {
            list = parseRequests(result, users, profilesById)
            // The table is emptied once the list is built, since nothing reads it afterwards.
            profilesById!!.clear()
        } else {
            list = VKList<RequestUserProfile>()
        }
        return list!!
    }
}
