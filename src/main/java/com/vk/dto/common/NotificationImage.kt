/*
 * Keeps an image's available widths alongside urls at the same indices, and picks one url for a
 * requested width. fromJson fills both arrays from one JSON array of width and url objects, and
 * the Serializer round-trip writes and reads the two arrays in the same order.
 */
package com.vk.dto.common

import com.vk.core.serialize.Serializer
import org.json.JSONArray

class NotificationImage(
        val widths: IntArray?,
        val urls: Array<String>?
) : Serializer.StreamParcelableAdapter() {

    /**
     * Uses a density of 1, so each width is compared unscaled.
     */
    fun findUrl(maxWidth: Int): String? {
        return findUrl(maxWidth, 1f)
    }

    /**
     * Among the widths whose scaled value reaches maxWidth, picks the one with the smallest
     * unscaled distance to maxWidth. For example, widths 100, 200 and 400 with maxWidth 150 and
     * density 1 give the url at 200: 100 is too small, and 200 differs by 50 against 250 for 400.
     */
    fun findUrl(maxWidth: Int, density: Float): String? {
        if (widths == null || urls == null) return null
        var diff = Int.MAX_VALUE
        var nurl: String? = null
        for (I in widths.indices)
            if (widths[I] * density >= maxWidth && Math.abs(widths[I] - maxWidth) < diff) {
                diff = Math.abs(widths[I] - maxWidth)
                nurl = urls[I]
            }

        // Otherwise falls back to the url at the last width's index.
        if (nurl != null) return nurl
        return if (!urls.isNullOrEmpty()) urls[widths.size - 1] else null
    }

    companion object {

        @JvmField
        val CREATOR: Serializer.Creator<NotificationImage> = object : Serializer.CreatorAdapter<NotificationImage>() {
            override fun createFromSerializer(s: Serializer): NotificationImage = NotificationImage(s.readIntArray(), s.readStringArray())
            override fun newArray(i: Int): Array<NotificationImage?> = arrayOfNulls(i)
        }

        @JvmStatic
        fun fromJson(array: JSONArray): NotificationImage {
            return NotificationImage(
                    IntArray(array.length()) { array.getJSONObject(it).optInt("width") },
                    Array(array.length()) { array.getJSONObject(it).optString("url") })
        }
    }

    override fun serializeTo(serializer: Serializer) {
        serializer.writeIntArray(widths)
        serializer.writeStringArray(urls)
    }
}
