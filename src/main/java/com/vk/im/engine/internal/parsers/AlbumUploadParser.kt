/*
 * Builds a PhotosUploadServer from a JSON API reply by reading upload_url, album_id and user_id
 * from its response object. Any JSONException, such as one from a missing field or a value that
 * cannot be read as the required type, is rethrown as VKApiIllegalResponseException.
 */
package com.vk.im.engine.internal.parsers

import com.vk.im.api.ResponseParser
import com.vk.im.api.exceptions.VKApiException
import com.vk.im.api.exceptions.VKApiIllegalResponseException
import com.vk.im.engine.models.attaches.upload.PhotosUploadServer
import org.json.JSONException
import org.json.JSONObject

object AlbumUploadParser : ResponseParser<PhotosUploadServer> {
    @Throws(VKApiException::class)
    override fun parse(response: String): PhotosUploadServer {
        try {
            val data = JSONObject(response).getJSONObject("response")
            val uploadUrl = data.getString("upload_url")
            val albumId = data.getInt("album_id")
            val userId = data.getInt("user_id")
            return PhotosUploadServer(uploadUrl, albumId, userId)
        } catch (e: JSONException) {
            throw VKApiIllegalResponseException(e)
        }
    }
}
