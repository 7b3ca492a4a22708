/*
 * Carries one push message's id, sender and text and writes them to a Serializer stream, and
 * CREATOR reads them back in the same order. equals and hashCode compare all three fields, and
 * toString prints them.
 */
package com.vk.dto.pushes

import com.vk.core.serialize.Serializer

class PushMessage(val id: Int?,
                  val sender: String?,
                  val message: String?) : Serializer.StreamParcelableAdapter() {

    companion object {

        @JvmField
        val CREATOR: Serializer.Creator<PushMessage> = object : Serializer.CreatorAdapter<PushMessage>() {
            override fun createFromSerializer(serializer: Serializer): PushMessage? {
                // readValue keeps a null id, so an absent id round-trips as null.
                val id = serializer.readValue() as Int?
                val sender = serializer.readString() ?: ""
                // A null sender or message read from the stream is turned into an empty string.
                val message = serializer.readString() ?: ""
                return PushMessage(id, sender, message)
            }

            override fun newArray(size: Int): Array<PushMessage?> {
                return arrayOfNulls(size)
            }
        }

    }

    override fun serializeTo(serializer: Serializer) {
        serializer.writeValue(id)
        serializer.writeString(sender)
        serializer.writeString(message)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The is check also accepts subclasses.
        if (other !is PushMessage) return false
        return id == other.id && sender == other.sender && message == other.message
    }

    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + (sender?.hashCode() ?: 0)
        result = 31 * result + (message?.hashCode() ?: 0)
        return result
    }

    override fun toString() = "PushMessage(id=$id, sender=$sender, message=$message)"
}
