/*
 * Parses the JSON returned by a photo upload into a PhotoUploadResult holding server, photo and
 * hash. All three fields are required, and a missing field or malformed JSON surfaces as
 * VKApiIllegalResponseException.
 */
package com.vk.im.engine.internal.parsers

import com.vk.im.api.ResponseParser
import com.vk.im.api.exceptions.VKApiException
import com.vk.im.api.exceptions.VKApiIllegalResponseException
import com.vk.im.engine.models.attaches.upload.PhotoUploadResult
import org.json.JSONException
import org.json.JSONObject

internal object PhotoUploadParser : ResponseParser<PhotoUploadResult> {
    @Throws(VKApiException::class)
    override fun parse(response: String): PhotoUploadResult = parsePhotoUpload(response)

    @Throws(VKApiException::class)
    private fun parsePhotoUpload(response: String): PhotoUploadResult = try {
        val json = JSONObject(response)
        PhotoUploadResult(
                server = json.getString("server"),
                photo = json.getString("photo").replace("\\\"", "\""),
                hash = json.getString("hash")
        )
    } catch (e: JSONException) {
        throw VKApiIllegalResponseException(e)
    }
}
