package com.vk.im.engine.internal.parsers

import com.vk.im.api.ResponseParser
import com.vk.im.api.exceptions.VKApiException
import com.vk.im.api.exceptions.VKApiIllegalResponseException
import com.vk.im.engine.models.attaches.upload.PhotoUpload
import org.json.JSONException
import org.json.JSONObject

internal object PhotoUploadParser : ResponseParser {
    @Throws(VKApiException::class)
    override fun parse(response: String): Any = parsePhotoUpload(response)

    @Throws(VKApiException::class)
    private fun parsePhotoUpload(response: String): PhotoUpload = try {
        // Malformed text or any missing key ends up as VKApiIllegalResponseException.
        val json = JSONObject(response)
        PhotoUpload(
                server = json.getString("server"),
                photos = json.getString("photo").replace("\\\"", "\""),
                hash = json.getString("hash")
        )
    } catch (e: JSONException) {
        throw VKApiIllegalResponseException(e)
    }
}
