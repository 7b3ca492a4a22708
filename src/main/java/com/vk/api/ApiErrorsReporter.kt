/*
 * Reports three kinds of API failure (an empty access token, an empty secret and flood control) by
 * writing a debug line through L and sending a named event to VkTracker. Each method replaces
 * missing inputs with "unknown" and then builds an event from its arguments. No state is kept
 * between calls, so the methods can be called in any order.
 */
package com.vk.api

import com.vk.analytics.eventtracking.Event
import com.vk.analytics.eventtracking.VkTracker
import org.json.JSONObject
import sova.app.utils.L

object ApiErrorsReporter {
    @JvmStatic
    fun reportAccessTokenEmpty(error: JSONObject?, method: String?, secretTokenEmpty: Boolean, jwsSafetyNetTokenEmpty: Boolean, fbTokenEmpty: Boolean) {
        // Read error code and message
        val errorCode = error?.optInt("error_code") ?: "unknown"
        // error_text takes priority over error_msg when present. A null error, or a missing
        // error_msg, gives "unknown".
        val errorMsg = error?.run { if (has("error_text")) optString("error_text", "unknown") else optString("error_msg", "unknown") } ?: "unknown"
        val methodName = method ?: "unknown"

        // Log
        L.d("APIErrorsReporter", "reportAccessTokenEmpty", "ERROR_CODE=", errorCode, "ERROR_MSG=", errorMsg, "method=", methodName, "SECRET_TOKEN_EMPTY", secretTokenEmpty, "JWS_SAFETY_NET_TOKEN_EMPTY", jwsSafetyNetTokenEmpty, "FB_TOKEN_EMPTY", fbTokenEmpty)

        // Report to tracker
        VkTracker.track(Event.Builder().name("ERROR_ACCESS_TOKEN_EMPTY")
                .addParam("ERROR_CODE", errorCode)
                .addParam("ERROR_MSG", errorMsg)
                .addParam("METHOD", methodName)
                .addParam("SECRET_TOKEN_EMPTY", secretTokenEmpty)
                .addParam("JWS_SAEFTY_NET_TOKEN_EMPTY", jwsSafetyNetTokenEmpty)
                .addParam("FB_TOKEN_EMPTY", fbTokenEmpty)
                .build())
    }

    /**
     * accessTokenEmpty goes into the tracked event as ACCESS_TOKEN_EMPTY.
     */
    @JvmStatic
    fun reportSecretIsEmpty(method: String?, accessTokenEmpty: Boolean, jwsSafetyNetTokenEmpty: Boolean, fbTokenEmpty: Boolean) {
        // Get method
        val methodName = method ?: "unknown"

        // Log
        L.d("APIErrorsReporter", "reportSecretIsEmpty", "method=", methodName, "JWS_SAFETY_NET_TOKEN_EMPTY", jwsSafetyNetTokenEmpty, "FB_TOKEN_EMPTY", fbTokenEmpty)

        // Report to tracker
        VkTracker.track(Event.Builder().name("ERROR_SECRET_TOKEN_EMPTY")
                .addParam("METHOD", methodName)
                .addParam("ACCESS_TOKEN_EMPTY", accessTokenEmpty)
                .addParam("JWS_SAEFTY_NET_TOKEN_EMPTY", jwsSafetyNetTokenEmpty)
                .addParam("FB_TOKEN_EMPTY", fbTokenEmpty)
                .build())
    }

    /**
     * The flood event carries only the method name.
     */
    @JvmStatic
    fun reportFlood(method: String?) {
        // Get method
        val methodName = method ?: "unknown"

        // Log
        L.d("APIErrorsReporter", "reportFlood", "method=", methodName)

        // Report to tracker
        VkTracker.track(Event.Builder().name("ERROR_FLOOD_CONTROL")
                .addParam("METHOD", methodName)
                .build())
    }
}
