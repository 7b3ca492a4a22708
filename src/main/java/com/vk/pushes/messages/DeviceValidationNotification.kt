/*
 * Builds the notification for a device validation push. The secondary constructor parses the raw
 * push map into DeviceValidationData and passes it to BaseMessage. contentIntent then turns that
 * data into a PendingIntent for PushOpenActivity, with "validate_device" passed to createIntent
 * and the url and device token added as extras.
 */
package com.vk.pushes.messages

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap

import com.vk.core.util.AppPreferences
import com.vk.pushes.PushOpenActivity
import com.vk.pushes.messages.base.BaseMessage

import kotlin.LazyThreadSafetyMode

import org.json.JSONException

class DeviceValidationNotification private constructor(context: Context, private val data: DeviceValidationData, bitmap: Bitmap?) : BaseMessage(context, data, bitmap) {

    @Throws(JSONException::class)
    constructor(context: Context, map: Map<String, String>, bitmap: Bitmap?)
            : this(context, DeviceValidationData(map), bitmap)

    /**
     * Computed once on first access, without synchronization. PendingIntents match on intent
     * equality, which ignores extras, and on request code, so both the action and the request code
     * come from nextNotificationId to keep this intent apart from others.
     */
    override val contentIntent: PendingIntent by lazy(LazyThreadSafetyMode.NONE) {
        with(PushOpenActivity) {
            val redirectIntent = createIntent(context, notificationTag, "validate_device", data.getString("type"), data.getString("stat"))
            redirectIntent.action = AppPreferences.nextNotificationId().toString()
            with(data) {
                redirectIntent.putExtra("url", url)
                redirectIntent.putExtra("device_token", deviceToken)
            }

            PendingIntent.getActivity(context, AppPreferences.nextNotificationId(), redirectIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }

    class DeviceValidationData @Throws(JSONException::class) constructor(data: Map<String, String>) : BaseMessage.BaseMessageData(data) {
        /**
         * A missing url becomes an empty string. optString also gives an empty string when
         * device_token is absent from the parsed JSON.
         */
        val url = data["url"] ?: ""
        val deviceToken: String = BaseMessage.BaseMessageData.parseJson(data).optString("device_token")
    }

    companion object
}
