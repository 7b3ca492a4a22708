/*
 * Describes one menu item as a key plus a new flag. It can be built from JSON or from a Serializer
 * stream, and written back to a stream.
 */
package com.vk.dto.menu

import com.vk.core.serialize.Serializer
import org.json.JSONException
import org.json.JSONObject

class MenuInfo(val key: String, val isNew: Boolean) : Serializer.StreamParcelableAdapter() {

    companion object {

        @JvmField
        val CREATOR = object : Serializer.CreatorAdapter<MenuInfo>() {

            override fun createFromSerializer(s: Serializer): MenuInfo {
                // The string is read before the boolean, matching the order used by serializeTo.
                return MenuInfo(s.readString()!!, s.readBoolean())
            }

            override fun newArray(size: Int): Array<MenuInfo?> = arrayOfNulls(size)
        }

        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): MenuInfo {
            return MenuInfo(json.getString("name"), json.optBoolean("is_new", false))
        }
    }

    override fun serializeTo(s: Serializer) {
        s.writeString(this.key)
        s.writeBoolean(this.isNew)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is MenuInfo) {
            return key == other.key && isNew == other.isNew
        } else return false
    }

    /**
     * For a key hash h, isNew true gives h*31+1 and false gives h*31.
     */
    override fun hashCode() = key.hashCode() * 31 + (if (isNew) 1 else 0)

    override fun toString() = "MenuInfo(key=$key, new=$isNew)"
}
