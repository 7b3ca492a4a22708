/*
 * Turns a JSON response body into one upload Document. It reads the first element of the
 * "response" array, copies its id, owner, title, size and extension, and converts the date from
 * seconds to milliseconds. It then attaches the graffiti preview as a one-image list. Any JSON
 * error becomes VKApiIllegalResponseException.
 */
package com.vk.im.engine.internal.parsers

import com.vk.im.api.ResponseParser
import com.vk.im.api.exceptions.VKApiException
import com.vk.im.api.exceptions.VKApiIllegalResponseException
import com.vk.im.engine.models.Image
import com.vk.im.engine.models.attaches.upload.Document
import org.json.JSONException
import org.json.JSONObject

internal object DocumentParser : ResponseParser<Document> {

    @Throws(VKApiException::class)
    override fun parse(body: String): Document = body.parseDocument()

    @Throws(VKApiException::class)
    private fun String.parseDocument(): Document = try {
        // Only index 0 is read, so any further elements are ignored, and an empty array throws
        // JSONException.
        val rb = JSONObject(this).getJSONArray("response").getJSONObject(0)
        Document(
                id = rb.getInt("id"),
                ownerId = rb.getInt("owner_id"),
                title = rb.optString("title", ""),
                accessDate = rb.getLong("date") * 1000,
                size = rb.getInt("size"),
                ext = rb.getString("ext")
        ).apply {
            // getJSONObject requires both the preview and graffiti objects, so if either is
            // missing the whole parse fails.
            preview = with(rb.getJSONObject("preview").getJSONObject("graffiti")) {
                listOf(
                        Image(getInt("width"), getInt("height"), getString("src"))
                )
            }
        }
    } catch (t: JSONException) {
        throw VKApiIllegalResponseException(t)
    }

}
