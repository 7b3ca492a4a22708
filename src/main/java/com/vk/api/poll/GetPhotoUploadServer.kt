/*
 * Asks for a poll photo upload address for an owner. optString gives an empty string when
 * upload_url is absent, while a missing response object makes getJSONObject throw.
 */
package com.vk.api.poll

import org.json.JSONObject
import sova.api.ApiRequest2

/**
 * Returns the server address for photo upload.
 */

class GetPhotoUploadServer(ownerId: Int) : ApiRequest2<String>("polls.getPhotoUploadServer") {

    init {
        param("owner_id", ownerId)
    }

    override fun parseResponse(json: JSONObject): String {
        val response = json.getJSONObject("response")
        return response.optString("upload_url")
    }

}
