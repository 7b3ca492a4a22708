/*
 * Holds an AMP attachment's url, view count and favourite flag, writes them to a Serializer
 * stream, and lets CREATOR rebuild an equal instance from that stream.
 */
package com.vk.im.engine.models.attaches

import com.vk.core.serialize.Serializer

/**
 * Параметры AMP
 */
data class AMP(val url: String = "", val viewCount: Int = 0, val isFavorite: Boolean = false) : Serializer.StreamParcelableAdapter() {

    override fun serializeTo(serializer: Serializer) {
        serializer.writeString(url)
        serializer.writeInt(viewCount)
        serializer.writeBoolean(isFavorite)
    }

    companion object {
        @JvmField val CREATOR: Serializer.Creator<AMP> = object : Serializer.CreatorAdapter<AMP>() {
            override fun createFromSerializer(serializer: Serializer): AMP {
                // Reads a string, then an int, then a boolean, the same order serializeTo writes
                // them in; a null string in the stream makes !! throw NullPointerException.
                return AMP(serializer.readString()!!, serializer.readInt(), serializer.readBoolean())
            }
            override fun newArray(size: Int): Array<out AMP?> {
                return arrayOfNulls(size)
            }
        }
    }
}
