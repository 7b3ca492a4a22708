/*
 * Builds Group models from JSON group objects, either one at a time or across an array in order.
 * It makes the id positive, maps the type string to a GroupType and reads the flags as 0/1
 * integers. Photo sizes come from ImageListParser, which reads the photo_* keys of the same
 * object.
 */
package com.vk.im.engine.internal.parsers

import com.vk.im.api.exceptions.VKApiException
import com.vk.im.api.exceptions.VKApiIllegalResponseException
import com.vk.im.engine.models.groups.Group
import com.vk.im.engine.models.groups.GroupType
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object GroupParser {

    @Throws(VKApiException::class)
    fun parseGroups(array: JSONArray): List<Group> {
        val result = ArrayList<Group>(array.length())
        for (i in 0 until array.length()) {
            val jo = array.getJSONObject(i)
            result += parseGroup(jo)
        }
        return result
    }

    @Throws(VKApiException::class)
    fun parseGroup(json: JSONObject): Group {
        try {
            val _id = json.getInt("id")
            // Group ids may arrive negated: -42 becomes 42, and 42 stays 42.
            val id = if (_id < 0) -_id else _id
            val title = json.optString("name", "")
            val photos = ImageListParser.parseImages(json)
            // Any type other than page or event, including unknown ones, maps to GROUP, but a
            // missing type throws.
            val type = when (json.getString("type")) {
                "page" -> GroupType.PAGE
                "event" -> GroupType.EVENT
                else -> GroupType.GROUP
            }
            val isVerified = json.optInt("verified", 0) == 1
            // This flag is inverted: a missing value or 0 means messages can be received, and 1
            // means they are blocked.
            val isMsgReceiveEnabled = json.optInt("is_messages_blocked", 0) == 0
            return Group(id, title, photos, type, isVerified, isMsgReceiveEnabled, 0L)
        } catch (e: JSONException) {
            throw VKApiIllegalResponseException(e)
        }
    }

}
