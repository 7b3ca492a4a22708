/*
 * Parses raw response strings, so callers can test for an error and get an exception to throw.
 */
package com.vk.im.api.multipart

import com.vk.im.api.exceptions.ApiLongPollException
import com.vk.im.api.exceptions.VKApiException
import com.vk.im.api.exceptions.VKApiExecutionException
import com.vk.im.api.exceptions.VKApiIllegalResponseException
import org.json.JSONException
import org.json.JSONObject

/**
 * Recognises the error answers of the API: {"error": {...}} or {"error": "text"} of methods and
 * upload servers, {"failed": n} of the long poll server.
 */
object ErrorUtils {

    @JvmStatic
    fun isErrorResponse(json: String): Boolean {
        // A body that is not a JSON object (plain text or an array) makes JSONObject throw, and
        // counts as no error.
        return try {
            val obj = JSONObject(json)
            obj.has("error") || obj.has("failed")
        } catch (e: JSONException) {
            false
        }
    }

    @JvmStatic
    fun parseSimpleError(json: String, method: String): VKApiException {
        return try {
            val obj = JSONObject(json)
            // The long poll shape is checked first; a missing ts reads as 0.
            if (obj.has("failed")) {
                return ApiLongPollException(obj.optInt("failed"), obj.optLong("ts"))
            }
            val error = obj.optJSONObject("error")
            // A string error has no code, so it gets code 0 and the string as its message.
            if (error == null) {
                VKApiExecutionException(0, method, obj.optString("error"))
            } else {
                VKApiExecutionException(
                    error.optInt("error_code"),
                    method,
                    error.optString("error_msg"),
                    error.optString("captcha_sid"),
                    error.optString("captcha_img"),
                    error.optString("redirect_uri")
                )
            }
        } catch (e: JSONException) {
            // The parse failure is returned like the other results; the caller throws it.
            VKApiIllegalResponseException(e)
        }
    }
}
