/*
 * Parses a raw JSON response and returns the upload_url string nested under the top-level
 * "response" object, turning any JSONException into a VKApiIllegalResponseException.
 */
package com.vk.im.engine.internal.parsers

import com.vk.im.api.ResponseParser
import com.vk.im.api.exceptions.VKApiIllegalResponseException
import org.json.JSONException
import org.json.JSONObject

internal object UploadUrlParser : ResponseParser<String> {

    override fun parse(response: String): String {
        return parseUploadUrl(response)
    }

    private fun parseUploadUrl(response: String): String {
        try {
            val json = JSONObject(response)
            // Both the response object and its upload_url key are required; if either is missing
            // the call throws, and the catch converts it.
            return json.getJSONObject("response").getString("upload_url")
        } catch (ex: JSONException) {
            throw VKApiIllegalResponseException(ex)
        }
    }

}
