/*
 * Holds a widget team's name, description and optional icon, built either from JSON or from a
 * Serializer stream. serializeTo writes the three fields in the order the stream constructor reads
 * them back, and CREATOR rebuilds instances through that constructor.
 */
package sova.x.api.widget

import com.vk.core.serialize.Serializer
import com.vk.dto.common.Image
import com.vk.dto.common.ImageSize
import org.json.JSONException
import org.json.JSONObject

class Team : Serializer.StreamParcelableAdapter {
    val name: String?
    val description: String?
    private val icon: Image?

    @Throws(JSONException::class)
    constructor(json: JSONObject) {
        name = json.optString("name")
        description = json.optString("descr")
        // The icon is set only when "icon" is a JSON array; any other value leaves it null.
        val iconJson = json.optJSONArray("icon")
        icon = if (iconJson == null) null else Image(iconJson)
    }

    constructor(s: Serializer) {
        name = s.readString()
        description = s.readString()
        icon = s.readParcelable(Image::class.java.classLoader) as Image?
    }

    fun getIcon(width: Int): ImageSize? {
        // Returns the size closest to the requested width, or null when there is no icon.
        return icon?.findClosestByWidth(width)
    }

    fun hasIcon(): Boolean {
        // False both for a missing icon and for an icon that is present but empty.
        return icon != null && !icon.isEmpty()
    }

    override fun serializeTo(s: Serializer) {
        s.writeString(name)
        s.writeString(description)
        s.writeParcelable(icon)
    }

    companion object {

        @JvmField
        val CREATOR: Serializer.Creator<Team> = object : Serializer.CreatorAdapter<Team>() {
            override fun createFromSerializer(s: Serializer): Team {
                return Team(s)
            }

            override fun newArray(size: Int): Array<Team?> {
                return arrayOfNulls<Team?>(size)
            }
        }
    }
}
