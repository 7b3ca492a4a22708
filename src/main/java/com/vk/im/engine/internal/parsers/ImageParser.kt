/*
 * Converts a JSON array of image descriptors into an ImageList, one Image per element in array
 * order. Each element needs a URL, taken from url or else src, and either a positive width and
 * height or a type. When dimensions are missing, the type letter is looked up in a fixed size
 * table, and unknown letters fall back to DEFAULT_SIZE.
 */
package com.vk.im.engine.internal.parsers

import com.vk.im.api.exceptions.VKApiException
import com.vk.im.api.exceptions.VKApiIllegalResponseException
import com.vk.im.engine.models.Image
import com.vk.im.engine.models.ImageList
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ImageParser {

    /**
     * Nominal dimensions for each size letter, used only when the response omits the width or
     * height or gives one that is not positive.
     */
    private val SIZES_BY_TYPE = mapOf(
            "s" to Size(75, 75),
            "m" to Size(130, 130),
            "x" to Size(604, 604),
            "y" to Size(807, 807),
            "z" to Size(1080, 1024),
            "w" to Size(2560, 2048),

            "o" to Size(130, 130),
            "p" to Size(200, 200),
            "q" to Size(320, 320),
            "r" to Size(510, 510)
    )
    private val DEFAULT_SIZE = Size(1024, 1024)

    @Throws(VKApiException::class)
    internal fun parseImages(json: JSONArray): ImageList {
        val images = (0 until json.length())
                .asSequence()
                .map { json.getJSONObject(it) }
                .map(::parseImage)
                .toMutableList()
        return ImageList(images)
    }

    @Throws(VKApiException::class)
    private fun parseImage(json: JSONObject): Image {
        try {
            // optString with a null fallback returns null for a missing key, so src is tried next.
            // The last fallback is an empty string, which the blank check below rejects.
            val url = json.optString("url", null) ?: json.optString("src", null) ?: ""
            val type = json.optString("type", "")
            val width  = json.optInt("width", 0)
            val height = json.optInt("height", 0)

            if (url.isBlank()) {
                throw VKApiIllegalResponseException("Expect non-blank image's url: $json")
            }
            // A type alone is enough: width 0 with type m gives 130x130, while width 0 with the
            // unlisted type k gives the default 1024x1024.
            if (type.isBlank() && (width <= 0 || height <= 0)) {
                throw VKApiIllegalResponseException("Incorrect image size: $json")
            }

            // Real dimensions win whenever both are positive, and the table is used only
            // otherwise.
            val size = if (width <= 0 || height <= 0) {
                SIZES_BY_TYPE[type] ?: DEFAULT_SIZE
            } else {
                Size(width, height)
            }
            return Image(size.width, size.height, url)
        } catch (e: JSONException) {
            // The VKApiIllegalResponseExceptions thrown above are not JSONExceptions, so they pass
            // through without being wrapped again.
            throw VKApiIllegalResponseException(e)
        }
    }

    private data class Size(val width: Int, val height: Int)

}
