/*
 * Immutable poll answer holding its text, vote count and a rate. It is serialized through
 * Serializer as id, text, votes and rate, which is the order the private constructor reads it
 * back.
 */
package com.vk.im.engine.models.polls

import android.os.Parcel
import com.vk.core.serialize.Serializer

class PollAnswer(
    val id: Int = 0,
    val text: String = "",
    val votes: Int = 0,
    val rate: Double = 0.0
) : Serializer.StreamParcelable {

    private constructor(serializer: Serializer) : this(
        serializer.readInt(),
        serializer.readString()!!,
        serializer.readInt(),
        serializer.readDouble()
    )

    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(id)
        serializer.writeString(text)
        serializer.writeInt(votes)
        serializer.writeDouble(rate)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        serializeTo(Serializer.fromParcel(parcel))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PollAnswer) return false
        if (id != other.id) return false
        if (text != other.text) return false
        if (votes != other.votes) return false
        // Kotlin's compareTo on doubles gives a total order, so NaN equals NaN and 0.0 differs
        // from -0.0, which matches how rate.hashCode() treats them.
        return (rate compareTo other.rate) == 0
    }

    /**
     * Hashes the same four fields as equals, combined with the multiplier 31.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + text.hashCode()
        result = 31 * result + votes
        result = 31 * result + rate.hashCode()
        return result
    }

    override fun toString(): String {
        return "PollAnswer(id=$id, text=$text, votes=$votes, rate=$rate)"
    }

    companion object {
        @JvmField
        val CREATOR = object : Serializer.CreatorAdapter<PollAnswer>() {
            // Rebuilds an answer through the private serializer constructor.
            override fun createFromSerializer(serializer: Serializer): PollAnswer {
                return PollAnswer(serializer)
            }

            override fun newArray(size: Int): Array<PollAnswer?> {
                return arrayOfNulls(size)
            }
        }
    }
}
