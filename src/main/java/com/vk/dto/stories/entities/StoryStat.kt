/*
 * Holds one story metric as a count plus a visibility state, built from a JSON object or read back
 * from a binary stream. The JSON constructor accepts null and falls back to count 0 and state
 * HIDDEN. CREATOR reads count, then state, in the order serializeTo writes them, and equals and
 * hashCode compare both fields.
 */
package com.vk.dto.stories.entities

import com.vk.core.serialize.Serializer
import org.json.JSONObject

class StoryStat(val count: Int, val state: StoryStatState) : Serializer.StreamParcelableAdapter() {

    constructor(json: JSONObject?) : this(
        json?.optInt("count", 0) ?: 0,
        parseState(json)
    )

    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(count)
        serializer.writeSerializable(state)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StoryStat) return false
        if (count != other.count) return false
        if (state != other.state) return false
        return true
    }

    override fun hashCode(): Int {
        var result = count
        result = 31 * result + state.hashCode()
        return result
    }

    override fun toString(): String {
        return "StoryStat(count=$count, state=$state)"
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<StoryStat> = object : Serializer.CreatorAdapter<StoryStat>() {
            override fun createFromSerializer(serializer: Serializer): StoryStat {
                // A null serialized state becomes HIDDEN, matching the JSON default.
                return StoryStat(
                    count = serializer.readInt(),
                    state = serializer.readSerializable() ?: StoryStatState.HIDDEN
                )
            }

            override fun newArray(size: Int): Array<StoryStat?> {
                return arrayOfNulls(size)
            }
        }

        private fun parseState(json: JSONObject?): StoryStatState {
            // Only "on" and "off" map to their own states; a null json, a missing key or any other
            // text gives HIDDEN.
            return when (json?.optString("state", "hidden")) {
                "on" -> StoryStatState.ON
                "off" -> StoryStatState.OFF
                else -> StoryStatState.HIDDEN
            }
        }
    }
}
