/*
 * Holds a tiled image background with a tile width and height and a list of image sizes, read from
 * JSON or from a Serializer stream. width and height are private, so outside this class they only
 * travel through serializeTo. Equality is inherited from PollBackground and depends only on id and
 * class.
 */
package com.vk.poll.entities

import android.graphics.Color
import com.vk.core.serialize.Serializer
import com.vk.dto.common.ImageSize
import org.json.JSONObject

/**
 * Represents a poll background designed as a repeating tiled image
 *
 * @param id background id
 * @param color background color
 * @param width width of image
 * @param height height of image
 * @param images list of image files
 */
class PollTile(
    id: Int,
    color: Int,
    private val width: Int,
    private val height: Int,
    val images: List<ImageSize>
) : PollBackground(
    id = id,
    color = color
) {

    /**
     * Reads id, color, width, height and images in the order serializeTo writes them, so both
     * sides must change together.
     */
    constructor(s: Serializer) : this(
        s.readInt(),
        s.readInt(),
        s.readInt(),
        s.readInt(),
        s.readArrayList(ImageSize::class.java.classLoader) ?: emptyList()
    )

    /**
     * The '#' is added to the color string before parsing, so "336699" becomes "#336699", and
     * image entries that are not objects are dropped.
     */
    constructor(json: JSONObject) : this(
        json.getInt("id"),
        Color.parseColor("#" + json.getString("color")),
        json.getInt("width"),
        json.getInt("height"),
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

    override fun serializeTo(s: Serializer) {
        s.writeInt(this.id)
        s.writeInt(this.color)
        s.writeInt(this.width)
        s.writeInt(this.height)
        s.writeList(this.images)
    }

    class PollTileCreator : Serializer.CreatorAdapter<PollTile>() {
        override fun createFromSerializer(s: Serializer): PollTile? = PollTile(s)
        override fun newArray(size: Int): Array<PollTile?> = arrayOfNulls(size)
    }

    companion object {

        @JvmField val CREATOR: Serializer.Creator<PollTile> = PollTileCreator()
    }
}
