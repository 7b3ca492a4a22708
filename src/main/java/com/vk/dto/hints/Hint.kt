/*
 * Represents a hint keyed by id, with optional title and description, built from JSON or from a
 * Serializer stream.
 */
package com.vk.dto.hints

import com.vk.core.serialize.Serializer
import org.json.JSONException
import org.json.JSONObject

class Hint(
    val id: String,
    val title: String?,
    val description: String?) : Serializer.StreamParcelableAdapter() {

    override fun serializeTo(s: Serializer) {
        s.writeString(id)
        s.writeString(title)
        s.writeString(description)
    }

    /**
     * Equality and the hash use only id, so hints that share an id but differ in text count as
     * equal.
     */
    override fun equals(other: Any?) = id == (other as? Hint)?.id

    override fun hashCode() = id.hashCode()

    /**
     * Writes only id, so after a round trip through fromJson the title and description come back
     * as empty strings from optString.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("id", id)
        return json
    }

    companion object {
        /**
         * Returns null instead of throwing when id is missing, because getString throws
         * JSONException in that case.
         */
        fun fromJson(json: JSONObject) = try {
            Hint(
                    json.getString("id"),
                    json.optString("title"),
                    json.optString("description"))
        } catch (e: Exception) {
            null
        }

        @JvmField
        val CREATOR: Serializer.Creator<Hint> = object : Serializer.CreatorAdapter<Hint>() {
            override fun createFromSerializer(s: Serializer) = Hint(
                    s.readString()!!,
                    s.readString(),
                    s.readString())

            override fun newArray(i: Int) = arrayOfNulls<Hint>(i)
        }
    }
}
