/*
 * Holds a string key together with a byte array and round-trips both through Serializer, with
 * CREATOR reading the two fields back in the same order that serializeTo writes them.
 */
package com.vk.dto.stickers

import com.vk.core.serialize.Serializer

class AnimatedStickerContent(
    private val key: String,
    val data: ByteArray
) : Serializer.StreamParcelableAdapter() {
    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<AnimatedStickerContent> = object : Serializer.CreatorAdapter<AnimatedStickerContent>() {
            override fun createFromSerializer(serializer: Serializer): AnimatedStickerContent {
                // The string is read before the byte array to match serializeTo. If either read
                // returns null, the !! throws NullPointerException.
                return AnimatedStickerContent(serializer.readString()!!, serializer.readByteArray()!!)
            }

            override fun newArray(size: Int): Array<AnimatedStickerContent?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun serializeTo(serializer: Serializer) {
        serializer.writeString(key)
        serializer.writeByteArray(data)
    }
}
