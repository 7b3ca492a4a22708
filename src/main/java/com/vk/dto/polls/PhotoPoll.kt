/*
 * Poll background that adds a list of image sizes to the inherited id and color. The stream
 * constructor reads id, color and images in the order serializeTo writes them. The JSON
 * constructor parses the hex color and each images entry as an ImageSize. toJson extends the
 * parent's id and color object with an images array. Equality and hashing use only id, as in
 * PollBackground.
 */
package com.vk.dto.polls

import android.graphics.Color

import com.vk.core.serialize.Serializer
import com.vk.dto.common.ImageSize

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import sova.app.utils.L

class PhotoPoll(id: Int, color: Int, val images: List<ImageSize>) : PollBackground(id, color) {

    constructor(serializer: Serializer): this(
            id = serializer.readInt(),
            color = serializer.readInt(),
            images = serializer.readArrayList(ImageSize.CREATOR).orEmpty()
    )

    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(id)
        serializer.writeInt(color)
        serializer.writeList(images)
    }

    constructor(json: JSONObject): this(
        id = json.getInt("id"),
        color = Color.parseColor("#" + json.getString("color")),
        images = json.getJSONArray("images")?.let { array ->
            val results = ArrayList<ImageSize>(array.length())
            for (i in 0 until array.length()) {
                // Entries that are not JSON objects are skipped, so an array of object, 5, object
                // yields two ImageSize values.
                val entry = array.optJSONObject(i) ?: continue
                results.add(ImageSize(entry))
            }
            results
        } ?: emptyList()
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as PhotoPoll
        return id == other.id
    }

    override fun hashCode(): Int {
        return id
    }

    override fun toJson(): JSONObject {
        val json = super.toJson()
        // A failure while adding the images array is only logged, so the returned object can lack
        // the images key while still holding id and color.
        try {
            val array = JSONArray()
            images.forEach { array.put(it.toJson()) }
            json.put("images", array)
        } catch (e: JSONException) {
            L.d(e)
        }
        return json
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<PhotoPoll> = object : Serializer.Creator<PhotoPoll> {
            override fun newArray(size: Int): Array<PhotoPoll?> {
                return arrayOfNulls(size)
            }

            override fun createFromSerializer(serializer: Serializer): PhotoPoll {
                return PhotoPoll(serializer)
            }
        }

        fun fromJson(json: JSONObject): PhotoPoll {
            return PhotoPoll(json)
        }
    }
}
