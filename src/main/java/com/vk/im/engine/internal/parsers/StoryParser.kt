/*
 * Reads the object nested at response.story in a JSON API reply and returns a StoryUploadResult of
 * its id, owner_id and access_key. The constructor takes id before owner id, which is the reverse
 * of the order they are read. Any JSONException, such as one from a missing field or a value of
 * the wrong type, becomes VKApiIllegalResponseException.
 */
package com.vk.im.engine.internal.parsers

import com.vk.im.api.ResponseParser
import com.vk.im.api.exceptions.VKApiException
import com.vk.im.api.exceptions.VKApiIllegalResponseException
import com.vk.im.engine.models.attaches.upload.StoryUploadResult
import org.json.JSONException
import org.json.JSONObject

object StoryParser : ResponseParser<StoryUploadResult> {
    @Throws(VKApiException::class)
    override fun parse(response: String): StoryUploadResult {
        try {
            val data = JSONObject(response).getJSONObject("response").getJSONObject("story")
            val ownerId = data.getInt("owner_id")
            val id = data.getInt("id")
            val accessKey = data.getString("access_key")
            return StoryUploadResult(id, ownerId, accessKey)
        } catch (e: JSONException) {
            throw VKApiIllegalResponseException(e)
        }
    }
}
