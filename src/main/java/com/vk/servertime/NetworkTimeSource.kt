/*
 * Fetches server time with a blocking utils.getServerTime call, reporting milliseconds or an
 * error.
 */
package com.vk.servertime

import org.json.JSONObject

import sova.api.ApiRequest

class NetworkTimeSource : TimeSource {
    override fun fetchTime(callback: TimeSource.Callback) {
        val response = try { ApiRequest<Any?>("utils.getServerTime").execSync() } catch (e: Exception) { null }
        if (response is JSONObject) {
            // Seconds are scaled to milliseconds; a missing field falls back to local time.
            val serverTime = response.optLong("response", System.currentTimeMillis() / 1000) * 1000
            callback.onSuccess(serverTime)
        } else {
            callback.onError()
        }
    }
}
