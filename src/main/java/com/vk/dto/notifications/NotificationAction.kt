package com.vk.dto.notifications

import com.vk.core.serialize.Serializer
import org.json.JSONObject

/**
 * What tapping a notification (or one of its items or buttons) does: the server's action type
 * ("open_url", "custom", ...), the address to open and the action's raw context.
 */
class NotificationAction(
        val type: String,
        val url: String?,
        val context: String?
) : Serializer.StreamParcelableAdapter() {

    override fun serializeTo(s: Serializer) {
        s.writeString(type)
        s.writeString(url)
        s.writeString(context)
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<NotificationAction> = object : Serializer.CreatorAdapter<NotificationAction>() {
            override fun createFromSerializer(s: Serializer) = NotificationAction(s.readString() ?: "", s.readString(), s.readString())

            override fun newArray(size: Int): Array<NotificationAction?> = arrayOfNulls(size)
        }

        /**
         * Null when the JSON is missing or names no type.
         */
        @JvmStatic
        fun parse(json: JSONObject?, data: NotificationsRelatedData): NotificationAction? {
            val type = json?.optString("type")
            if (json == null || type.isNullOrEmpty()) return null
            val url = json.optString("url").takeIf { it.isNotEmpty() }
            return NotificationAction(type, url, json.optJSONObject("context")?.toString())
        }
    }
}
