/*
 * Holds a photo background, built either from server JSON or from a Serializer stream, and writes
 * itself back in the same field order. Equality and hash use only id and exact class, so two
 * instances with the same id but different images are equal.
 */
package com.vk.poll.entities

import android.graphics.Color
import com.vk.core.serialize.Serializer
import com.vk.dto.common.ImageSize
import org.json.JSONObject

/**
 * Represents photo background for polls
 *
 * @param id id of background
 * @param color background color
 * @param images list of image files
 */
class PhotoPoll(
    id: Int,
    color: Int,
    val images: List<ImageSize>
) : PollBackground(
    id = id,
    color = color
) {

    /**
     * The color comes without the leading '#', e.g. "ffffff" becomes "#ffffff" before parsing, and
     * image entries that are not JSON objects are skipped.
     */
    constructor(json: JSONObject) : this(
        json.getInt("id"),
        Color.parseColor("#" + json.getString("color")),
        json.getJSONArray("images")?.let { array ->
            val images = ArrayList<ImageSize>()
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i)
                if (item != null) {
                    images.add(ImageSize(item))
                }
            }
            images
        } ?: emptyList()
    )

    /**
     * Reads id, color and images in exactly the order serializeTo writes them, so changing one
     * side needs the other.
     */
    constructor(s: Serializer) : this(
        s.readInt(),
        s.readInt(),
        s.readArrayList(ImageSize::class.java.classLoader) ?: emptyList()
    )

    override fun serializeTo(s: Serializer) {
        s.writeInt(this.id)
        s.writeInt(this.color)
        s.writeList(this.images)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PhotoPoll

        return id == other.id
    }

    override fun hashCode(): Int {
        return id
    }

    companion object {

        @JvmField
        val CREATOR: Serializer.Creator<PhotoPoll> = object : Serializer.CreatorAdapter<PhotoPoll>() {
            override fun createFromSerializer(s: Serializer): PhotoPoll? = PhotoPoll(s)
            override fun newArray(size: Int): Array<PhotoPoll?> = arrayOfNulls(size)
        }
    }
}
