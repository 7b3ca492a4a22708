/*
 * Base notification for pushes that open a link: tapping it starts the push-opening activity with
 * the push's url and a force-browser flag, while subclasses add buttons by overriding
 * buildActions.
 */
package com.vk.pushes.messages.url

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import com.vk.core.util.AppPreferences
import com.vk.pushes.PushOpenActivity
import com.vk.pushes.messages.base.BaseMessage
import com.vk.pushes.messages.base.BaseMessage.BaseMessageData

open class UrlPush(context: Context, private val params: UrlPushParams, bitmap: Bitmap?) : BaseMessage(context, params, bitmap) {
    constructor(context: Context, map: Map<String, String>, bitmap: Bitmap?) : this(context, UrlPushParams(map), bitmap)

    /**
     * Built once on first access with no locking, so two threads reading it first at the same time
     * could each build it.
     */
    final override val contentIntent: PendingIntent by lazy(LazyThreadSafetyMode.NONE) {
        val intent = PushOpenActivity.createIntent(context, notificationTag, "open_url",
                params.getString("type"), params.getString("stat")).putExtra("url", params.url).putExtra("force_browser", params.forceBrowser)
        // A unique action keeps the pending intents of different pushes apart
        intent.action = AppPreferences.nextNotificationId().toString()
        // The request code comes from a second nextNotificationId call, separate from the
        // action's; FLAG_UPDATE_CURRENT refreshes the extras of a matching pending intent.
        PendingIntent.getActivity(context, AppPreferences.nextNotificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    open class UrlPushParams : BaseMessageData {
        constructor(type: String?, title: String, text: String, icon: String?, stat: String?, url: String, forceBrowser: Boolean, bundle: Bundle? = null) : super(type, title, text, icon, stat, bundle) {
            this.url = url
            this.forceBrowser = forceBrowser
        }

        val url: String
        val forceBrowser: Boolean

        constructor(map: Map<String, String?>) : super(map) {
            // A missing url becomes an empty string, and only the exact string "true" sets
            // force-browser, so "TRUE" or a missing key leaves it false.
            url = map["url"] ?: ""
            forceBrowser = "true" == map["external_url"]
        }
    }
}
