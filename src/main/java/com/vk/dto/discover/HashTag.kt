/*
 * A hashtag entry with name, caption, optional action and track code, written to and rebuilt from
 * a Serializer stream. serializeTo and CREATOR share one field order, and equality covers all four
 * fields.
 */
package com.vk.dto.discover

import com.vk.core.serialize.Serializer
import com.vk.dto.common.Action

class HashTag(val name: String?, val caption: String?, val action: Action?, val trackCode: String?) : Serializer.StreamParcelableAdapter() {
    /**
     * The order name, caption, action, trackCode must match the reads in CREATOR.
     */
    override fun serializeTo(dest: Serializer) {
        dest.writeString(name)
        dest.writeString(caption)
        dest.writeParcelable(action)
        dest.writeString(trackCode)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HashTag) return false

        if (name != other.name) return false
        if (caption != other.caption) return false
        if (action != other.action) return false
        if (trackCode != other.trackCode) return false

        return true
    }
    /**
     * Combines the four fields with multiplier 31, counting null as 0.
     */
    override fun hashCode(): Int {
        var result = name?.hashCode() ?: 0
        result = 31 * result + (caption?.hashCode() ?: 0)
        result = 31 * result + (action?.hashCode() ?: 0)
        result = 31 * result + (trackCode?.hashCode() ?: 0)
        return result
    }
    override fun toString(): String {
        return "HashTag(name=$name, caption=$caption, action=$action, trackCode=$trackCode)"
    }

    companion object HashTagCompanion {
        /**
         * Reads the four fields by position into the constructor, in the order serializeTo wrote
         * them.
         */
        @JvmField
        val CREATOR: Serializer.Creator<HashTag> = object : Serializer.CreatorAdapter<HashTag>() {
            override fun createFromSerializer(serializer: Serializer): HashTag {
                return HashTag(
                    serializer.readString(),
                    serializer.readString(),
                    serializer.readParcelable<Action>(Action::class.java.classLoader),
                    serializer.readString()
                )
            }

            override fun newArray(size: Int): Array<HashTag?> = arrayOfNulls(size)
        }
    }
}
