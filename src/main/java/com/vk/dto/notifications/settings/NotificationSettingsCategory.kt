/*
 * Describes one notification settings category. It is built from JSON by parser, or rebuilt from a
 * Serializer stream by CREATOR, which reads fields in the order serializeTo writes them. The
 * settings list holds the selectable options: selected finds the enabled one, and updateSelection
 * moves the enabled flag by id. The remaining properties derive display state from the raw
 * strings, such as whether push is off and which built-in icon applies.
 */
package com.vk.dto.notifications.settings

import com.vk.core.extensions.CollectionExtensions
import com.vk.core.serialize.Serializer

import org.json.JSONObject

import sova.x.R

class NotificationSettingsCategory(
    val id: String,
    val label: String?,
    var description: String?,
    val iconType: String?,
    val iconUrl: String?,
    val pushKey: String?,
    var pushValue: String?,
    val settings: ArrayList<NotificationsSettingsConfig>?
) : Serializer.StreamParcelableAdapter() {

    /**
     * The copy is shallow: it shares the same settings list, so updateSelection on the copy also
     * changes the enabled flags the original sees.
     */
    fun copy() = NotificationSettingsCategory(id, label, description, iconType, iconUrl, pushKey, pushValue, settings)

    /**
     * Scans in list order and returns the first enabled option. If several are enabled, the
     * earliest wins. It returns null when settings is null or none is enabled.
     */
    val selected: NotificationsSettingsConfig?
        get() {
            if (settings != null) {
                for (i in 0..settings.size - 1) {
                    if (settings.get(i).enabled) {
                        return settings.get(i)
                    }
                }
                return null
            }
            return null
        }

    /**
     * Sets enabled on each option whose id equals config.id and clears it on all others. Matching
     * is by id, so config need not be an element of the list. If several options share that id,
     * all of them end up enabled. It does nothing when settings is null.
     */
    fun updateSelection(config: NotificationsSettingsConfig) {
        if (settings != null) {
            for (i in 0..settings.size - 1) {
                settings.get(i).enabled = settings.get(i).id == config.id
            }
        }
    }

    /**
     * A null pushValue does not count as off.
     */
    val isOff: Boolean get() = pushValue == "off"

    /**
     * True only when both pushKey and pushValue are non-null and contain a non-whitespace
     * character.
     */
    val hasNoPushKeys: Boolean
        get() = !pushKey.isNullOrBlank() && !pushValue.isNullOrBlank()

    /**
     * True when iconUrl is non-empty or iconType is "custom".
     */
    val isCustomOrNoIcon: Boolean
        get() = !iconUrl.isNullOrEmpty() || iconType == "custom"

    val hasSettings: Boolean
        get() = (settings?.size ?: 0) > 0

    /**
     * Returns 0 when isCustomOrNoIcon holds, or when iconType is null or unlisted. For example,
     * iconType "like" with an empty iconUrl gives the like drawable, but the same iconType with a
     * non-empty iconUrl gives 0.
     */
    val iconRes: Int
        get() {
            if (isCustomOrNoIcon) return 0

            return when (iconType) {
                "suggested_post_published" -> R.drawable.ic_not_suggested_post_published_28
                "transfer_money_cancelled" -> R.drawable.ic_not_transfer_money_cancelled_28
                "cancel" -> R.drawable.ic_not_cancel_28
                "follow" -> R.drawable.ic_not_follow_28
                "repost" -> R.drawable.ic_not_repost_28
                "story_reply" -> R.drawable.ic_not_story_reply_28
                "photo_tag" -> R.drawable.ic_not_photo_tag_28
                "invite_group_accepted" -> R.drawable.ic_not_invite_group_accepted_28
                "ads" -> R.drawable.ic_not_ads_28
                "gift" -> R.drawable.ic_not_gift_28
                "like" -> R.drawable.ic_not_like_28
                "live" -> R.drawable.ic_not_live_28
                "wall" -> R.drawable.ic_not_wall_28
                "friend_found" -> R.drawable.ic_not_friend_found_28
                "event" -> R.drawable.ic_not_event_28
                "reply" -> R.drawable.ic_not_reply_28
                "friend_suggest" -> R.drawable.ic_not_friend_suggest_28
                "invite_group" -> R.drawable.ic_not_invite_group_28
                "friend_accepted" -> R.drawable.ic_not_friend_accepted_28
                "mention" -> R.drawable.ic_not_mention_28
                "comment" -> R.drawable.ic_not_comment_28
                "message" -> R.drawable.ic_not_message_28
                "birthday" -> R.drawable.ic_not_birthday_28
                "invite_app" -> R.drawable.ic_not_invite_app_28
                "new_post" -> R.drawable.ic_not_new_post_28
                "interesting" -> R.drawable.ic_not_interesting_28
                "transfer_money" -> R.drawable.ic_not_transfer_money_28
                "transfer_votes" -> R.drawable.ic_not_transfer_votes_28
                else -> 0
            }
        }

    /**
     * Write order must match createFromSerializer field for field.
     */
    override fun serializeTo(s: Serializer) {
        with(s) {
            writeString(id)
            writeString(label)
            writeString(description)
            writeString(iconType)
            writeString(iconUrl)
            writeString(pushKey)
            writeString(pushValue)
            writeList(settings)
        }
    }

    /**
     * Compares all eight fields, with settings compared through CollectionExtensions.listEquals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as NotificationSettingsCategory

        if (id != other.id) return false
        if (label != other.label) return false
        if (description != other.description) return false
        if (iconType != other.iconType) return false
        if (iconUrl != other.iconUrl) return false
        if (pushKey != other.pushKey) return false
        if (pushValue != other.pushValue) return false
        if (!CollectionExtensions.listEquals(settings, other.settings)) return false

        return true
    }

    /**
     * Combines the same eight fields as equals with the multiplier 31. Null strings count as 0,
     * and settings is hashed through CollectionExtensions.listHashCode.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (label?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (iconType?.hashCode() ?: 0)
        result = 31 * result + (iconUrl?.hashCode() ?: 0)
        result = 31 * result + (pushKey?.hashCode() ?: 0)
        result = 31 * result + (pushValue?.hashCode() ?: 0)
        result = 31 * result + CollectionExtensions.listHashCode(settings)
        return result
    }

    companion object {

        @JvmField
        val CREATOR: Serializer.Creator<NotificationSettingsCategory> = object : Serializer.CreatorAdapter<NotificationSettingsCategory>() {
            override
            // id is read with !!, so a null string at that position throws.
            fun createFromSerializer(s: Serializer) = NotificationSettingsCategory(
                    id = s.readString()!!,
                    label = s.readString(),
                    description = s.readString(),
                    iconType = s.readString(),
                    iconUrl = s.readString(),
                    pushKey = s.readString(),
                    pushValue = s.readString(),
                    settings = s.readArrayList(NotificationsSettingsConfig.CREATOR)
            )

            override
            fun newArray(size: Int) = arrayOfNulls<NotificationSettingsCategory?>(size)
        }

        /**
         * optString turns a missing key into an empty string rather than null. For example, a
         * missing push_value makes isOff false and hasNoPushKeys false, and a missing id gives an
         * empty id.
         */
        val parser: (JSONObject) -> NotificationSettingsCategory = { json ->
            NotificationSettingsCategory(
                    id = json.optString("id"),
                    label = json.optString("label"),
                    description = json.optString("description"),
                    iconType = json.optString("icon_type"),
                    iconUrl = json.optString("icon_url"),
                    pushKey = json.optString("push_key"),
                    pushValue = json.optString("push_value"),
                    settings = json.optJSONArray("settings")?.let {
                        // settings stays null when the "settings" array is absent. Otherwise the
                        // list is sized to the array, and elements that are not objects are
                        // skipped.
                        val settingParser = NotificationsSettingsConfig.PARSER
                        ArrayList<NotificationsSettingsConfig>(it.length()).apply {
                            for (i in 0 until it.length()) {
                                val configJson = it.optJSONObject(i)
                                if (configJson != null) {
                                    add(settingParser(configJson))
                                }
                            }
                        }
                    }
            )
        }
    }

}
