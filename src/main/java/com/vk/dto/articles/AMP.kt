/*
 * Carries a page's url, view count and favorite flag, built either from a JSON object or from the
 * stream Serializer. serializeTo and CREATOR must keep the string, int, boolean order in step, and
 * equals and hashCode cover the same three fields.
 */
package com.vk.dto.articles

import com.vk.core.serialize.Serializer
import org.json.JSONObject

class AMP(

    val url: String,
    val viewCount: Int,
    val isFavorite: Boolean

) : Serializer.StreamParcelableAdapter() {

    override fun serializeTo(serializer: Serializer) {
        serializer.writeString(url)
        serializer.writeInt(viewCount)
        serializer.writeBoolean(isFavorite)
    }

    override fun equals(other: Any?): Boolean {
        return if (other is AMP) url == other.url && viewCount == other.viewCount && isFavorite == other.isFavorite
        else false
    }

    override fun hashCode(): Int {
        // Folds the fields with multiplier 31 and counts isFavorite as 1 or 0, so objects that are
        // equal hash alike.
        return (url.hashCode() * 31 + viewCount) * 31 + if (isFavorite) 1 else 0
    }

    override fun toString(): String {
        return "AMP(url=$url, viewCount=$viewCount, isFavorite=$isFavorite)"
    }

    companion object {

        @JvmField
        val CREATOR: Serializer.Creator<AMP> = object : Serializer.CreatorAdapter<AMP>() {
            override fun createFromSerializer(serializer: Serializer): AMP = AMP(serializer.readString()!!, serializer.readInt(), serializer.readBoolean())
            override fun newArray(i: Int): Array<AMP?> = arrayOfNulls(i)
        }

        /**
         * Absent keys fall back to the org.json opt defaults: an empty url, zero views and false.
         */
        fun fromJson(json: JSONObject): AMP =
            AMP(json.optString("url"), json.optInt("views"), json.optBoolean("is_favorite"))
    }
}
