package com.vk.pushes.messages.base

import android.app.Notification
import android.app.NotificationManager

/**
 * What PushNotificationFactory makes of a push: its notification, built and shown in the shade.
 * The message pushes (MessageNotification) and the other pushes (BaseMessage) are both one.
 */
abstract class BaseMessageUtils {

    abstract fun build(): Notification

    abstract fun show(nm: NotificationManager)
}
