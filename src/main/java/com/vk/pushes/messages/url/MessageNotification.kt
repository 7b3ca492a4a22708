package com.vk.pushes.messages.url

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.support.v4.app.NotificationCompat
import com.vk.core.serialize.Serializer
import com.vk.dto.pushes.PushMessage
import com.vk.pushes.messages.base.BaseMessage
import com.vk.pushes.messages.base.BaseMessageUtils
import org.json.JSONObject
import sova.app.fragments.messages.chat.ChatFragment
import sova.x.NotificationUtils

/**
 * The notification of the pushed messages of one dialog (oldest first, the newest last), under a
 * tag per peer so that a newer push replaces it and MessageNotifier can cancel it; a tap opens the
 * dialog's chat. Chats use ChatMessageNotification.
 */
open class MessageNotification(val context: Context, val container: MessageNotificationContainer,
                               private val bitmap: Bitmap?, private val messages: List<PushMessage>) : BaseMessageUtils() {

    open fun getType(): NotificationUtils.Type = NotificationUtils.Type.PrivateMessages

    override fun show(nm: NotificationManager) {
        NotificationUtils.ensureChannel(nm, CHANNEL_ID, context.getString(com.vk.im.ui.R.string.vkim_notification_channel_messages))
        nm.notify(getTag(container.peerId), 1, build())
    }

    override fun build(): Notification {
        val style = NotificationCompat.InboxStyle()
        for (msg in messages) {
            style.addLine(if (getType() == NotificationUtils.Type.ChatMessages) "${msg.sender}: ${msg.message}" else msg.message)
        }
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle(container.title)
                .setContentText(container.messageText)
                .setLargeIcon(bitmap)
                .setNumber(messages.size)
                .setGroup(GROUP)
                .setAutoCancel(true)
                .setStyle(style)
        val chat = ChatFragment.Builder().withPeerId(container.peerId).withFromPush(true).createIntent(context)
        builder.setContentIntent(PendingIntent.getActivity(context, container.peerId, chat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT))
        // A rebuilt notification (an edited or removed message) and a silent push change the
        // shade without a sound, as does a kind of dialog whose sound the user turned off.
        if (!container.isSilent && !container.isPending && NotificationUtils.isSoundEnabled(context, getType())) {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL)
        } else {
            builder.setOnlyAlertOnce(true)
        }
        if (container.isHidden) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        }
        return builder.build()
    }

    /**
     * What one push said about the newest message of a dialog; MessageNotifier keeps it with the
     * dialog's pushed messages (PushMessageStore) to rebuild the notification.
     */
    class MessageNotificationContainer(
            val title: String?,
            val messageText: String?,
            val avatarUrl: String?,
            val tag: String,
            val isChat: Boolean,
            val chatSender: String?,
            val peerId: Int,
            val messageId: Int,
            val isOutgoing: Boolean,
            val isSilent: Boolean,
            val isHidden: Boolean
    ) : Serializer.StreamParcelableAdapter() {

        var isPending = false
            private set

        /** A message push: title and "body" as shown, the dialog and message in its "context". */
        constructor(data: Map<String, String>) : this(data, BaseMessage.BaseMessageData.parseJson(data))

        private constructor(data: Map<String, String>, json: JSONObject) : this(data["title"], data["body"], null,
                getMessageTag(json.optInt("peer_id"), json.optInt("msg_id")), "msg" != data["type"], json.optString("sender", null),
                json.optInt("peer_id"), json.optInt("msg_id"), false, json.optInt("sound", 1) == 0, false)

        fun setPending(pending: Boolean) {
            isPending = pending
        }

        override fun serializeTo(s: Serializer) {
            s.writeString(title)
            s.writeString(messageText)
            s.writeString(avatarUrl)
            s.writeString(tag)
            s.writeBoolean(isChat)
            s.writeString(chatSender)
            s.writeInt(peerId)
            s.writeInt(messageId)
            s.writeBoolean(isOutgoing)
            s.writeBoolean(isSilent)
            s.writeBoolean(isHidden)
            s.writeBoolean(isPending)
        }

        companion object {
            @JvmField
            val CREATOR: Serializer.Creator<MessageNotificationContainer> = object : Serializer.CreatorAdapter<MessageNotificationContainer>() {
                override fun createFromSerializer(s: Serializer): MessageNotificationContainer {
                    val c = MessageNotificationContainer(s.readString(), s.readString(), s.readString(), s.readString() ?: "",
                            s.readBoolean(), s.readString(), s.readInt(), s.readInt(), s.readBoolean(), s.readBoolean(), s.readBoolean())
                    c.setPending(s.readBoolean())
                    return c
                }

                override fun newArray(size: Int): Array<MessageNotificationContainer?> = arrayOfNulls(size)
            }
        }
    }

    companion object {
        private const val CHANNEL_ID = "messages"
        const val GROUP = "message_group"

        @JvmStatic
        fun getTag(peerId: Int): String = "msg$peerId"

        @JvmStatic
        fun getMessageTag(peerId: Int, messageId: Int): String = "msg${peerId}_$messageId"
    }
}
