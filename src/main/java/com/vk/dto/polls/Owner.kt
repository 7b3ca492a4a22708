/*
 * Carries an id with an optional name and photo, convertible to and from the Serializer stream and
 * JSON. The private stream constructor reads int, string, string in the order serializeTo writes
 * them, so the two must change together, and outside code rebuilds instances through CREATOR.
 * Equality and hashing cover all three fields, so two owners with the same id but different names
 * are not equal.
 */
package com.vk.dto.polls

import com.vk.core.serialize.JsonSerializable
import com.vk.core.serialize.Serializer

import org.json.JSONObject

class Owner(
        val id: Int = 0,
        val name: String? = null,
        val photo: String? = null
) : Serializer.StreamParcelableAdapter(), JsonSerializable {

    private constructor(serializer: Serializer): this(
            id = serializer.readInt(),
            name = serializer.readString(),
            photo = serializer.readString()
    )

    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(id)
        serializer.writeString(name)
        serializer.writeString(photo)
    }

    override fun toJson(): JSONObject {
        val json = JSONObject()
        // JSONObject.put with a null value removes the key instead of storing JSON null. fromJson
        // still reads a missing name or photo back as null, because isNull is true for absent
        // keys.
        json.put("id", id)
        json.put("name", name)
        json.put("photo", photo)
        return json
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is Owner && id == other.id && name == other.name && photo == other.photo) return true
        return false
    }

    override fun hashCode(): Int {
        var result = id
        // Each nullable field adds 0 when null, so equal owners, which compare all three fields,
        // always get the same hash.
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (photo?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Owner(id=$id, name=$name, photo=$photo)"
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<Owner> = object : Serializer.Creator<Owner> {
            override fun newArray(size: Int): Array<Owner?> {
                return arrayOfNulls(size)
            }

            override fun createFromSerializer(serializer: Serializer): Owner {
                return Owner(serializer)
            }
        }

        /**
         * The id key is required, and getInt throws JSONException if it is missing; a missing or null name or photo reads as null.
         */
        fun fromJson(json: JSONObject): Owner {
            return Owner(
                id = json.getInt("id"),
                name = if (json.isNull("name")) null else json.getString("name"),
                photo = if (json.isNull("photo")) null else json.getString("photo")
            )
        }
    }
}
