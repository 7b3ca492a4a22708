/*
 * Builds User models from API profile objects. parseProfiles walks an array, parse only forwards
 * to parseUser, and parseUser maps the fields. Missing optional fields get defaults. Only a
 * missing or non-integer id raises an error, and parseUser turns that JSONException into
 * VKApiIllegalResponseException. A non-object element in parseProfiles throws from getJSONObject,
 * outside that conversion.
 */
package com.vk.im.engine.internal.parsers

import com.vk.im.api.exceptions.VKApiException
import com.vk.im.api.exceptions.VKApiIllegalResponseException
import com.vk.im.engine.models.Online
import com.vk.im.engine.models.users.User
import com.vk.im.engine.models.users.UserSex
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads users (profiles) of the API, requested with ApiFields.userFields.
 */
internal object ProfileParser {

    @JvmStatic
    @Throws(VKApiException::class)
    fun parseProfiles(array: JSONArray?): List<User> {
        // A null array gives an empty list, not an error.
        array ?: return emptyList()
        val result = ArrayList<User>(array.length())
        for (i in 0 until array.length()) {
            result += parseUser(array.getJSONObject(i))
        }
        return result
    }

    @JvmStatic
    @Throws(VKApiException::class)
    fun parse(json: JSONObject): User = parseUser(json)

    @JvmStatic
    @Throws(VKApiException::class)
    fun parseUser(json: JSONObject): User {
        try {
            // getInt is the only strict read here; a missing id ends up in the catch below.
            val id = json.getInt("id")
            // The checks run in this order, so the first flag that matches wins: online=1 with
            // online_mobile=1 gives MOBILE, and online_vk_mobile=1 gives VK_MOBILE whatever the
            // other flags say.
            val online = when {
                json.optInt("online_vk_mobile", 0) == 1 -> Online.VK_MOBILE
                json.optInt("online_mobile", 0) == 1 -> Online.MOBILE
                json.optInt("online", 0) == 1 -> Online.WEB
                else -> Online.NONE
            }
            // The nominative names serve as defaults for the accusative ones below, so a profile
            // without *_acc fields reuses first_name and last_name.
            val firstName = json.optString("first_name", "")
            val lastName = json.optString("last_name", "")
            // blocked is set by either blacklist flag. deactivated depends only on the key being
            // present, whatever its value. lastSeen is 0 without last_seen, and otherwise its time
            // multiplied by 1000.
            return User(
                id = id,
                domainById = "id$id",
                domainByName = json.optString("domain", ""),
                sex = UserSex.fromInt(json.optInt("sex", 0)),
                avatar = ImageListParser.parseImages(json),
                blocked = json.optInt("blacklisted", 0) == 1 || json.optInt("blacklisted_by_me", 0) == 1,
                deactivated = json.has("deactivated"),
                verified = json.optInt("verified", 0) == 1,
                online = online,
                lastSeen = (json.optJSONObject("last_seen")?.optLong("time", 0L) ?: 0L) * 1000L,
                firstNameNom = firstName,
                lastNameNom = lastName,
                firstNameAcc = json.optString("first_name_acc", firstName),
                lastNameAcc = json.optString("last_name_acc", lastName),
                canCall = json.optBoolean("can_call", false),
                isService = json.optBoolean("is_service", false)
            )
        } catch (e: JSONException) {
            // Callers see one API exception type for malformed profiles.
            throw VKApiIllegalResponseException(e)
        }
    }
}
