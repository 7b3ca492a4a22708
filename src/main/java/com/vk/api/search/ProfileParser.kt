/*
 * Turns one search result item into a UserProfile. It checks for a profile, user or group
 * sub-object in that order, falls back to an empty UserProfile, and copies the item's description
 * onto the result.
 */
package com.vk.api.search

import org.json.JSONObject
import sova.x.UserProfile
import sova.api.Group

class ProfileParser {
    private fun parseProfile(json: JSONObject, key: String): UserProfile {
        val userObj = json.getJSONObject(key)
        val profile = UserProfile(userObj)
        val friendStatus = userObj.optInt("friend_status")
        // A friend_status of 1 or 3 marks a friend; a missing value reads as 0, so it does not.
        profile.isFriend = friendStatus == 3 || friendStatus == 1
        return profile
    }

    fun parseItem(json: JSONObject): UserProfile {
        val profile: UserProfile = when {
            json.has("profile") -> parseProfile(json, "profile")
            json.has("user") -> parseProfile(json, "user")
            json.has("group") -> UserProfile(Group(json.getJSONObject("group")))
            else -> UserProfile()
        }
        profile.description = json.optString("description")
        return profile
    }
}
