/*
 * Submits the photo and hash strings to polls.savePhoto and builds a PhotoPoll from the response
 * object, which must be present or getJSONObject throws.
 */
package com.vk.api.poll

import com.vk.poll.entities.PhotoPoll
import org.json.JSONObject
import sova.api.ApiRequest2

/**
 * Saves an uploaded photo for a poll.
 */

class SavePhoto(photo: String, hash: String) : ApiRequest2<PhotoPoll>("polls.savePhoto") {

    init {
        param("photo", photo)
        param("hash", hash)
    }

    override fun parseResponse(json: JSONObject): PhotoPoll {
        val response = json.getJSONObject("response")
        return PhotoPoll(response)
    }

}
