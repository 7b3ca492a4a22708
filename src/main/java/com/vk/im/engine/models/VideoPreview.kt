/*
 * Holds a mutable description of a video preview (width, height, size and URL), with value
 * equality and serialization through Serializer and Parcel. All fields default to 0 or an empty
 * url, and the copy constructor copies each field.
 */
package com.vk.im.engine.models

import android.os.Parcel

import com.vk.core.serialize.Serializer

class VideoPreview : Serializer.StreamParcelable {
    var width: Int = 0
    var height: Int = 0
    var size: Int = 0
    var url = ""

    constructor()

    constructor(preview: VideoPreview) {
        this.width = preview.width
        this.height = preview.height
        this.size = preview.size
        this.url = preview.url
    }

    /**
     * Reads width, height, size and url in the same order that serializeTo writes them, so
     * changing either order breaks round trips. A null url becomes empty.
     */
    private constructor(s: Serializer) {
        width = s.readInt()
        height = s.readInt()
        size = s.readInt()
        url = s.readString() ?: ""
    }

    override fun serializeTo(s: Serializer) {
        s.writeInt(width)
        s.writeInt(height)
        s.writeInt(size)
        s.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        serializeTo(Serializer.fromParcel(dest))
    }

    /**
     * The fields are mutable vars, so a preview changed after it is used as a hash key no longer
     * matches its stored hash.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) {
            return false
        }

        other as VideoPreview

        if (width != other.width) return false
        if (height != other.height) return false
        if (size != other.size) return false
        if (url != other.url) return false

        return true
    }

    /**
     * Combines the same four fields that equals compares, in the same order, using the 31
     * multiplier.
     */
    override fun hashCode(): Int {
        var result = width
        result = 31 * result + height
        result = 31 * result + size
        result = 31 * result + url.hashCode()
        return result
    }

    override fun toString(): String {
        return "VideoPreview(width=$width, height=$height, size=$size, url='$url')"
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<VideoPreview> = object : Serializer.Creator<VideoPreview> {
            override fun createFromSerializer(s: Serializer): VideoPreview {
                return VideoPreview(s)
            }

            override fun newArray(size: Int): Array<VideoPreview?> {
                return arrayOfNulls(size)
            }
        }
    }
}
