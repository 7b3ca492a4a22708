/*
 * Builds the account.getAwayToken request from the advertising id and, when it can be read, the
 * telephony device id. The response is parsed into a FlaggedText holding the status and the
 * away_token.
 */
package com.vk.api.account

import android.content.Context
import android.telephony.TelephonyManager
import com.vk.dto.FlaggedText
import org.json.JSONObject
import sova.api.ApiConfig
import sova.api.ApiRequest2

class AwayTokenRequest(advertisingId: String) : ApiRequest2<FlaggedText>("account.getAwayToken") {
    override fun parse(root: JSONObject?): Any? {
        // getJSONObject throws if "response" is absent. When it is present, optBoolean falls back
        // to false and optString falls back to "".
        val response = root?.getJSONObject("response")
        val status = response?.optBoolean("status")
        val token = response?.optString("away_token")
        return FlaggedText(status, token)
    }

    init {
        param("android_advertising_id", advertisingId)

        try { // the device id is optional, any failure is ignored
            // Any failure here, such as a null manager hitting !! or a SecurityException from
            // deviceId without phone-state permission, is swallowed, and android_device_id is left
            // out.
            val tm = ApiConfig.environment.getContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            param("android_device_id", tm!!.deviceId)
        } catch (ignored: Throwable) {
        }
    }
}
