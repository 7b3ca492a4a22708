/*
 * Wraps a single string for transport through Serializer: serializeTo writes it, and CREATOR reads
 * it back into a new instance.
 */
package com.vk.dto.stickers

import com.vk.core.serialize.Serializer

class AnimatedStickerInfo(
    val data: String
) : Serializer.StreamParcelableAdapter() {
    override fun serializeTo(serializer: Serializer) {
        serializer.writeString(data)
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<AnimatedStickerInfo> = object : Serializer.CreatorAdapter<AnimatedStickerInfo>() {
            override fun createFromSerializer(serializer: Serializer): AnimatedStickerInfo {
                // If readString returns null, the !! throws NullPointerException, so the stream
                // must hold the string at this position.
                return AnimatedStickerInfo(serializer.readString()!!)
            }

            override fun newArray(size: Int): Array<AnimatedStickerInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
