/*
 * Holds an attachment type, owner and object ids, an optional access key, and link, name, button
 * and hint texts, and writes and reads them as a positional Serializer stream.
 */
package com.vk.dto.stories.entities

import com.vk.core.serialize.Serializer

data class StorySharingInfo(val attachmentType: Int,
                            val ownerId: Int,
                            val objectId: Int,
                            val accessKey: String?,
                            val link: String,
                            val name: String,
                            val buttonText: String,
                            val hintText: String
) : Serializer.StreamParcelableAdapter() {

    /**
     * Reads fields in the order serializeTo writes them; only accessKey may be null, and a null
     * read for any other string throws a NullPointerException from !!.
     */
    private constructor(serializer: Serializer) : this(
        attachmentType = serializer.readInt(),
        ownerId = serializer.readInt(),
        objectId = serializer.readInt(),
        accessKey = serializer.readString(),
        link = serializer.readString()!!,
        name = serializer.readString()!!,
        buttonText = serializer.readString()!!,
        hintText = serializer.readString()!!
    )

    /**
     * Keep this order identical to the private constructor; a new field must go at the same
     * position in both.
     */
    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(attachmentType)
        serializer.writeInt(ownerId)
        serializer.writeInt(objectId)
        serializer.writeString(accessKey)
        serializer.writeString(link)
        serializer.writeString(name)
        serializer.writeString(buttonText)
        serializer.writeString(hintText)
    }

    companion object {
        @JvmField
        val CREATOR = object : Serializer.Creator<StorySharingInfo> {
            override fun createFromSerializer(s: Serializer): StorySharingInfo = StorySharingInfo(s)
            override fun newArray(size: Int): Array<StorySharingInfo?> = arrayOfNulls(size)
        }
    }
}
