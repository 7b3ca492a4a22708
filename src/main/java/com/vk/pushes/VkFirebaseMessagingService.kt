package com.vk.pushes

import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.vk.pushes.dispatch.PushNotificationFactory

/**
 * The app's push receiver: each push's data goes to PushNotificationFactory, and the notification it builds is shown.
 */
class VkFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val notification = PushNotificationFactory.createPushMessage(this, message.data) ?: return
        notification.show(getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    }
}
