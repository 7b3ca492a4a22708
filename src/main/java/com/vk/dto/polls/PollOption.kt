/*
 * Holds one poll answer with its id, text, vote count and rate, and converts it to and from a
 * positional Serializer stream and a JSON object.
 */
package com.vk.dto.polls

import com.vk.core.serialize.JsonSerializable
import com.vk.core.serialize.Serializer
import org.json.JSONException
import org.json.JSONObject
import sova.app.utils.L

data class PollOption(val id: Int, val text: String, val votes: Int, val rate: Float) : Serializer.StreamParcelableAdapter(), JsonSerializable {

    /**
     * Reads in the order serializeTo writes; text is forced non-null, so a stream holding a null
     * string there throws a NullPointerException.
     */
    private constructor(serializer: Serializer) : this(
        id = serializer.readInt(),
        text = serializer.readString()!!,
        votes = serializer.readInt(),
        rate = serializer.readFloat()
    )

    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(id)
        serializer.writeString(text)
        serializer.writeInt(votes)
        serializer.writeFloat(rate)
    }

    /**
     * If a put throws, the exception is passed to L.d and the object is returned with only the
     * keys put so far.
     */
    override fun toJson(): JSONObject {
        return JSONObject().apply {
            try {
                put("id", id)
                put("text", text)
                put("votes", votes)
                put("rate", rate)
            } catch (e: JSONException) {
                L.d(e)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Serializer.Creator<PollOption> {
            override fun createFromSerializer(s: Serializer): PollOption = PollOption(s)
            override fun newArray(size: Int): Array<PollOption?> = arrayOfNulls(size)
        }

        fun fromJson(json: JSONObject): PollOption {
            return PollOption(
                id = json.getInt("id"),
                text = json.getString("text"),
                votes = json.getInt("votes"),
                rate = json.getDouble("rate").toFloat()
            )
        }
    }
}
