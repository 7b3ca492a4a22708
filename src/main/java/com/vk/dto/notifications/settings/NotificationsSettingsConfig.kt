/*
 * Holds one notification setting, which PARSER builds from JSON and CREATOR rebuilds from a
 * Serializer stream. serializeTo writes the five fields in the same order that CREATOR reads them,
 * so the two must change together. equals and hashCode both cover the same five fields.
 */
package com.vk.dto.notifications.settings

import com.vk.core.serialize.Serializer
import org.json.JSONObject

class NotificationsSettingsConfig(val id: String,
                                  val label: String?,
                                  val description: String?,
                                  var enabled: Boolean,
                                  var disabledPushes: Boolean?) : Serializer.StreamParcelableAdapter() {

    companion object {

        /**
         * For a missing key, optString yields an empty string and optBoolean yields false, so a
         * parsed config never has a null label, description or disabledPushes.
         */
        val PARSER: (JSONObject) -> NotificationsSettingsConfig = { jo ->
            val id = jo.optString("id")
            val label = jo.optString("label")
            val description = jo.optString("description")
            val enabled = jo.optBoolean("is_enabled")
            val disabledPushes = jo.optBoolean("disabled_pushes")

            NotificationsSettingsConfig(id, label, description, enabled, disabledPushes)
        }

        @JvmField val CREATOR: Serializer.Creator<NotificationsSettingsConfig> = object : Serializer.CreatorAdapter<NotificationsSettingsConfig>() {
            override fun createFromSerializer(serializer: Serializer): NotificationsSettingsConfig {
                // serializeTo always writes the non-null id first, so this assertion holds for
                // streams written by this class.
                val id = serializer.readString()!!
                val label = serializer.readString()
                val description = serializer.readString()
                // enabled is stored as an int, 1 for true and 0 for false, and any other value
                // reads back as false.
                val enabled = serializer.readInt() == 1
                // readValue keeps a null written by writeValue, so disabledPushes can come back as
                // null.
                val disabledPushes = serializer.readValue() as Boolean?
                return NotificationsSettingsConfig(id, label, description, enabled, disabledPushes)
            }

            override fun newArray(size: Int): Array<NotificationsSettingsConfig?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun serializeTo(serializer: Serializer) {
        serializer.writeString(id)
        serializer.writeString(label)
        serializer.writeString(description)
        serializer.writeInt(if (enabled) 1 else 0)
        serializer.writeValue(disabledPushes)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // An exact class match is required, so an instance of a subclass never equals this one.
        if (other?.javaClass != this.javaClass) {
            return false
        }

        other as NotificationsSettingsConfig

        if (id != other.id) {
            return false
        }
        if (label != other.label) {
            return false
        }
        if (description != other.description) {
            return false
        }
        if (enabled != other.enabled) {
            return false
        }
        return disabledPushes == other.disabledPushes
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (label?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + enabled.hashCode()
        result = 31 * result + (disabledPushes?.hashCode() ?: 0)
        return result
    }
}
