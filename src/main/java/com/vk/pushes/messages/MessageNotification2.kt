/*
 * Builds the notification for a general message push. The secondary constructor parses the raw
 * push map into MessageData. contentIntent lazily wraps that data in a PendingIntent for
 * PushOpenActivity, with "open_notification" passed to createIntent and the title, text, button
 * and url carried as extras.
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

class MessageNotification2 private constructor(context: Context, private val data: MessageData, bitmap: Bitmap?) : BaseMessage(context, data, bitmap) {

    @Throws(JSONException::class)
    constructor(context: Context, map: Map<String, String>, bitmap: Bitmap?)
            : this(context, MessageData(map), bitmap)

    /**
     * Built once on first access, with no locking. The action and request code both come from
     * nextNotificationId because PendingIntent matching ignores extras; without them,
     * FLAG_UPDATE_CURRENT could overwrite an earlier intent's title, text, button and url.
     */
    override val contentIntent: PendingIntent by lazy(LazyThreadSafetyMode.NONE) {
        with(PushOpenActivity) {
            val redirectIntent = createIntent(context, notificationTag, "open_notification", data.getString("type"), data.getString("stat"))
            redirectIntent.action = AppPreferences.nextNotificationId().toString()
            with(data) {
                redirectIntent.putExtra("title", title)
                redirectIntent.putExtra("text", message)
                // Extra keys differ from the field names: message is sent under "text".
                redirectIntent.putExtra("button", button)
                redirectIntent.putExtra("url", url)
            }

            PendingIntent.getActivity(context, AppPreferences.nextNotificationId(), redirectIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }

    class MessageData @Throws(JSONException::class) constructor(data: Map<String, String>) : BaseMessage.BaseMessageData(data) {
        val title: String
        val message: String
        val button: String
        val url: String

        /**
         * All four fields come from the JSON built by parseJson. optString gives an empty string
         * for any missing key, so none of them is null.
         */
        init {
            val json = BaseMessage.BaseMessageData.parseJson(data)
            title = json.optString("title")
            message = json.optString("message")
            button = json.optString("button")
            url = json.optString("url")
        }
    }

    companion object
}
