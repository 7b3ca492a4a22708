/*
 * Parses the response to a photo request into a PhotoAttach by reading the first element of the
 * "response" array; parse only delegates to parsePhoto, and malformed JSON is reported as
 * VKApiIllegalResponseException.
 */
package com.vk.im.engine.internal.parsers

import com.vk.im.api.ResponseParser
import com.vk.im.api.exceptions.VKApiException
import com.vk.im.api.exceptions.VKApiIllegalResponseException
import com.vk.im.engine.models.attaches.upload.PhotoAttach
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PhotoResponseParser : ResponseParser<PhotoAttach> {

    @Throws(VKApiException::class)
    override fun parse(s: String): PhotoAttach {
        return parsePhoto(s)
    }

    @Throws(VKApiException::class)
    private fun parsePhoto(s: String): PhotoAttach {
        try {
            // Only element 0 is read; an empty array makes getJSONObject throw JSONException,
            // which is reported as an illegal response.
            val root = JSONObject(s).getJSONArray("response").getJSONObject(0)

            val id = root.getInt("id")
            val albumId = root.getInt("album_id")
            val ownerId = root.getInt("owner_id")
            val text = root.optString("text", "")
            // The API sends seconds; multiplying by 1000 gives milliseconds, e.g. 1500000000
            // becomes 1500000000000.
            val date = root.getLong("date") * 1000L
            // A missing "sizes" array is treated as empty rather than failing the parse.
            val images = ImageParser.parseImages(root.optJSONArray("sizes") ?: JSONArray())

            return PhotoAttach(
                    id = id,
                    album_id = albumId,
                    owner_id = ownerId,
                    images = images,
                    text = text,
                    created = date)
        } catch (ex: JSONException) {
            throw VKApiIllegalResponseException(ex)
        }
    }
}
