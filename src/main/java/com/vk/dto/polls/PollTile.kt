/*
 * Holds a poll background made of tiled images, adding tile width, height and a list of ImageSize
 * entries to the id and color kept by PollBackground. Instances come from a Serializer stream or
 * from JSON, through either the JSON constructor or fromJson, which parse the same fields the same
 * way, and go back out through serializeTo and toJson. Because the stream is positional, the read
 * order in the Serializer constructor and the write order in serializeTo must stay in step.
 */
package com.vk.dto.polls

import android.graphics.Color
import com.vk.core.serialize.Serializer
import com.vk.dto.common.ImageSize
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import sova.app.utils.L

class PollTile(id: Int, color: Int, val width: Int, val height: Int, val images: List<ImageSize>) : PollBackground(id, color) {

    /**
     * Reads id, color, width, height, then images; a null list read back becomes an empty list.
     */
    constructor(serializer: Serializer) : this(
        id = serializer.readInt(),
        color = serializer.readInt(),
        width = serializer.readInt(),
        height = serializer.readInt(),
        images = serializer.readArrayList(ImageSize::class.java.classLoader) ?: listOf()
    )

    constructor(json: JSONObject) : this(
        id = json.getInt("id"),
        color = Color.parseColor("#${json.getString("color")}"),
        width = json.getInt("width"),
        height = json.getInt("height"),
        images = json.getJSONArray("images")?.let { jsonArray ->
            val images = ArrayList<ImageSize>(jsonArray.length())
            for (i in 0 until jsonArray.length()) {
                // entries that are not objects are skipped
                val jsonImage = jsonArray.optJSONObject(i) ?: continue
                images.add(ImageSize(jsonImage))
            }
            images
        } ?: listOf()
    )

    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(id)
        serializer.writeInt(color)
        serializer.writeInt(width)
        serializer.writeInt(height)
        serializer.writeList(images)
    }

    /**
     * Adds width, height and images to the object from super.toJson(); a JSONException goes to L.d
     * and the keys put before it remain.
     */
    override fun toJson(): JSONObject {
        return super.toJson().apply {
            try {
                val jsonImages = JSONArray()
                for (image in images) {
                    jsonImages.put(image.toJson())
                }
                this
                    .put("width", width)
                    .put("height", height)
                    .put("images", jsonImages)
            } catch (e: JSONException) {
                L.d(e)
            }
        }
    }

    companion object {

        @JvmField
        val CREATOR = object : Serializer.Creator<PollTile> {
            override fun createFromSerializer(s: Serializer): PollTile = PollTile(s)
            override fun newArray(size: Int): Array<PollTile?> = arrayOfNulls(size)
        }

        /**
         * Gives the same result as the JSON constructor.
         */
        fun fromJson(json: JSONObject): PollTile {
            return PollTile(
                id = json.getInt("id"),
                color = Color.parseColor("#${json.getString("color")}"),
                width = json.getInt("width"),
                height = json.getInt("height"),
                images = json.getJSONArray("images")?.let { jsonArray ->
                    val images = ArrayList<ImageSize>(jsonArray.length())
                    for (i in 0 until jsonArray.length()) {
                        // entries that are not objects are skipped
                        val jsonImage = jsonArray.optJSONObject(i) ?: continue
                        images.add(ImageSize(jsonImage))
                    }
                    images
                } ?: listOf()
            )
        }
    }
}
