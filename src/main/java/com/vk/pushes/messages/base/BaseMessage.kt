package com.vk.pushes.messages.base

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.NotificationCompat
import com.vk.core.util.AppPreferences
import com.vk.pushes.NotificationDeleteReceiver
import com.vk.pushes.PushOpenActivity
import org.json.JSONObject
import sova.x.R
import sova.x.NotificationUtils

/**
 * The notification of one push that is no message: its title and text, the push's picture, the
 * intent a tap opens (contentIntent) and the buttons a type adds (buildActions), each of which
 * opens PushOpenActivity with its action. Dismissing it reports the push's stat
 * (NotificationDeleteReceiver).
 */
abstract class BaseMessage(protected val context: Context, private val data: BaseMessageData, protected val bitmap: Bitmap?) : BaseMessageUtils() {

    /** The tag the notification is shown under; PushOpenActivity cancels it by this tag. */
    val notificationTag = "push_${data.getString("type")}_${AppPreferences.nextNotificationId()}"

    protected abstract val contentIntent: PendingIntent

    protected open fun buildActions(): Collection<NotificationCompat.Action> = emptyList()

    protected open fun extendWearable(extender: NotificationCompat.WearableExtender) {
    }

    protected fun createIntent(action: String): Intent =
            PushOpenActivity.createIntent(context, notificationTag, action, data.getString("type"), data.getString("stat"))

    /** Each button gets its own request code, since intents that differ only in extras are one. */
    protected fun createPendingIntent(intent: Intent): PendingIntent =
            PendingIntent.getActivity(context, AppPreferences.nextNotificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT)

    override fun build(): Notification {
        val deleteIntent = Intent(context, NotificationDeleteReceiver::class.java).putExtra("push_type_key", data.getString("type"))
        // Only a push with a stat reports its dismissal.
        data.getString("stat")?.let { deleteIntent.putExtra("stat_key", it) }
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify_logo)
                .setContentTitle(data.getString("title"))
                .setContentText(data.getString("body"))
                .setStyle(NotificationCompat.BigTextStyle().bigText(data.getString("body")))
                .setLargeIcon(bitmap)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setDeleteIntent(PendingIntent.getBroadcast(context, AppPreferences.nextNotificationId(), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT))
        for (action in buildActions()) {
            builder.addAction(action)
        }
        val extender = NotificationCompat.WearableExtender()
        extendWearable(extender)
        builder.extend(extender)
        return builder.build()
    }

    override fun show(nm: NotificationManager) {
        NotificationUtils.ensureChannel(nm, CHANNEL_ID, context.getString(R.string.push_notification_channel))
        nm.notify(notificationTag, 1, build())
    }

    /**
     * A push's fields: its type, title, text (the "body"), icon and stat, and all of its data in a
     * Bundle (getString); the details of a type come as JSON in "context" (parseJson).
     */
    open class BaseMessageData(type: String?, title: String, text: String, icon: String?, stat: String?, bundle: Bundle? = null) {

        private val bundle: Bundle = bundle ?: Bundle()

        init {
            this.bundle.putString("type", type)
            this.bundle.putString("title", title)
            this.bundle.putString("body", text)
            this.bundle.putString("icon", icon)
            this.bundle.putString("stat", stat)
        }

        constructor(map: Map<String, String?>) : this(map["type"], map["title"] ?: "", map["body"] ?: "",
                map["icon"], map["stat"], Bundle().apply { for ((key, value) in map) putString(key, value) })

        fun getString(key: String): String? = bundle.getString(key)

        companion object {
            /** The "context" JSON of a push; a push without one gives an empty object. */
            fun parseJson(map: Map<String, String?>): JSONObject = JSONObject(map["context"] ?: "{}")
        }
    }

    companion object {
        private const val CHANNEL_ID = "pushes"
    }
}
