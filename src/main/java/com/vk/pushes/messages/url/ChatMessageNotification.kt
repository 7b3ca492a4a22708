/*
 * A chat-message push notification: it hands context, container, optional bitmap and messages
 * straight to MessageNotification and only reports its type as ChatMessages.
 */
package com.vk.pushes.messages.url

import android.content.Context
import android.graphics.Bitmap
import com.vk.dto.pushes.PushMessage
import sova.x.NotificationUtils

class ChatMessageNotification(context: Context, container: MessageNotification.MessageNotificationContainer, bitmap: Bitmap?,
                              messages: List<PushMessage>) :
        MessageNotification(context, container, bitmap, messages) {

    override fun getType(): NotificationUtils.Type = NotificationUtils.Type.ChatMessages
}
