/*
 * Builds a post preview request from an app id plus every query parameter of a given URI string,
 * then parses the reply into preview info. The parser first turns the first reported execute error
 * into an exception. Otherwise it hands the response object to the preview parser and returns null
 * if that parser throws.
 */
package com.vk.api.misc

import android.net.Uri
import com.vk.core.extensions.UriExt
import com.vk.dto.newsfeed.PostPreviewInfo
import com.vk.dto.newsfeed.PostPreviewInfoParser
import org.json.JSONObject
import sova.api.APIException
import sova.api.ApiRequest2

class PostPreview(appId: Int, str: String?) : ApiRequest2<PostPreviewInfo?>("execute.getPostPreviewWithInfo") {

    init {
        param("app_id", appId)
        // A null string makes parse throw; the exception is caught, so only app_id is sent.
        var uri: Uri? = null
        try {
            uri = Uri.parse(str)
        } catch (e: NullPointerException) {
            // a null string yields no parameters
        }

        if (uri != null) {
            val it = uri.queryParameterNames
            if (it != null) {
                for (key in it) {
                    // Keys for which UriExt yields no value are skipped rather than sent empty.
                    val value = UriExt.queryParameter(uri, key) ?: continue
                    param(key, value)
                }
            }
        }
    }

    override fun parseResponse(data: JSONObject?): PostPreviewInfo? {
        return parseResult(data)
    }

    companion object {
        private fun parseResult(json: JSONObject?): PostPreviewInfo? {
            val err = json?.optJSONArray("execute_errors")
            if (err != null && err.length() > 0) {
                val ex1 = err.optJSONObject(0)
                // Only the first error is raised; a missing code or message becomes 0 or an empty
                // string.
                throw APIException(ex1?.optInt("error_code") ?: 0, ex1?.optString("error_msg") ?: "")
            }
            return try {
                PostPreviewInfoParser.parse(json?.optJSONObject("response"))
            } catch (e: Exception) {
                null
            }
        }
    }
}
