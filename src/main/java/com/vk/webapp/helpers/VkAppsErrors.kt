package com.vk.webapp.helpers

import org.json.JSONObject
import sova.api.APIException

/**
 * Error payloads that mini apps receive in their ...Failed events: API errors carry the server's
 * code and text, everything else a client error code.
 */
object VkAppsErrors {
    enum class Client(val errorCode: Int, val reason: String) {
        UNKNOWN_ERROR(1, "Unknown error"),
        CONNECTION_ERROR(3, "Connection lost"),
        USER_DENIED(4, "User denied");

        fun toJson(): JSONObject = JSONObject()
                .put("error_type", "client_error")
                .put("error_data", JSONObject().put("error_code", errorCode).put("error_reason", reason))
    }

    @JvmStatic
    fun fromThrowable(t: Throwable): JSONObject {
        if (t is APIException) {
            // code -1 is a transport failure, not an answer of the server
            if (t.code == -1) return Client.CONNECTION_ERROR.toJson()
            return JSONObject()
                    .put("error_type", "api_error")
                    .put("error_data", JSONObject().put("error_code", t.code).put("error_msg", t.descr ?: t.message ?: ""))
        }
        return Client.UNKNOWN_ERROR.toJson()
    }
}
