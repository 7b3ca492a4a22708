/*
 * Parses a raw JSON response body and returns its top-level "file" string, turning malformed JSON
 * or a missing key into a VKApiIllegalResponseException.
 */
package com.vk.im.engine.internal.parsers

import com.vk.im.api.ResponseParser
import com.vk.im.api.exceptions.VKApiIllegalResponseException
import org.json.JSONException
import org.json.JSONObject

internal object UploadFileParser : ResponseParser<String> {

    override fun parse(response: String): String  {
        return parseFileName(response)
    }

    private fun parseFileName(response: String): String  {
        try {
            val json = JSONObject(response)
            // getString throws when "file" is absent or null, and the catch below converts that.
            return json.getString("file")
        } catch (ex: JSONException) {
            throw VKApiIllegalResponseException(ex)
        }
    }

}
