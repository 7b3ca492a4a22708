/*
 * Keeps a dialog's shown message notification in step with the messages PushMessageStore holds for
 * that peer. dismissMessage clears the stored info and cancels the notification by its tag. On
 * Android N and later it then removes the group summary once no more than one message notification
 * remains. updateMessageNotification and removeMessageNotification load the stored list, edit it,
 * rebuild the container from its newest message, save it and show the notification again. Both
 * wait on the cache and on the avatar bitmap through blockingGetOrNull.
 */
package com.vk.pushes.dispatch

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.annotation.RequiresApi
import com.vk.dto.pushes.MessageNotificationInfo
import com.vk.dto.pushes.PushMessage
import com.vk.extensions.blockingGetOrNull
import com.vk.imageloader.VKImageLoader
import com.vk.pushes.messages.url.ChatMessageNotification
import com.vk.pushes.messages.url.MessageNotification
import com.vk.pushes.messages.url.MessageNotification.MessageNotificationContainer

object MessageNotifier {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun dismissMessage(context: Context, peerId: Int) {
        PushMessageStore.clearMessageInfo(peerId)
        val tag = MessageNotification.getTag(peerId)
        NotificationUtils2.cancelNotification(context, tag)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            scheduleSummaryCheck(context)
        }
    }

    /**
     * Checks at once and again 100 ms later on the main looper, so a count that still included a
     * just-cancelled notification gets a second look.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    fun scheduleSummaryCheck(context: Context) {
        cancelSummaryIfSingle(context)
        mainHandler.postDelayed({ cancelSummaryIfSingle(context) }, 100L)
    }

    // Removes the group summary notification (id 3) once at most one message notification is left
    @RequiresApi(Build.VERSION_CODES.N)
    private fun cancelSummaryIfSingle(context: Context) {
        if (countMessageNotifications(NotificationUtils2.getNotificationManager(context)) <= 1) {
            NotificationUtils2.getNotificationManager(context).cancel(3)
        }
    }

    /**
     * Counts active notifications in "message_group". A null list or any exception gives 0, which
     * lets cancelSummaryIfSingle remove the summary.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    fun countMessageNotifications(nm: NotificationManager): Int = try {
        nm.activeNotifications?.filter { it.notification.group == "message_group" }?.size ?: 0
    } catch (e: Exception) {
        0
    }

    fun updateMessageNotification(context: Context, peerId: Int, messageId: Int, sender: String, text: String) {
        // Returns without showing anything when no info is stored, its container or list is null,
        // the list is empty or messageId is not in it.
        val info = PushMessageStore.loadMessageInfo(peerId).blockingGetOrNull() ?: return
        val oldContainer = info.container ?: return
        val pushes = info.pushes ?: return
        if (pushes.isEmpty()) return
        val list = pushes.sortedBy { it.id }.toMutableList()
        val idx = list.indexOfFirst { it.id == messageId }
        if (idx < 0) return
        list[idx] = PushMessage(messageId, sender, text)
        // The newest message by id feeds the preview, so editing an older message keeps the newest
        // text; a null id becomes 0 in the tag and the container.
        val lastMsg = list.last()
        val newContainer = MessageNotificationContainer(
                oldContainer.title, lastMsg.message, oldContainer.avatarUrl,
                MessageNotification.getMessageTag(peerId, lastMsg.id ?: 0), false,
                lastMsg.sender, peerId, lastMsg.id ?: 0, false,
                oldContainer.isSilent, oldContainer.isHidden)
        newContainer.setPending(true)
        PushMessageStore.saveMessageInfo(peerId, MessageNotificationInfo(newContainer, info.imageUrl, list))
        val mBmp = VKImageLoader.getCircleBitmap(info.imageUrl).blockingGetOrNull()
        // Peer ids above 2e9 belong to chats
        val notification = if (peerId > 2_000_000_000.0) {
            ChatMessageNotification(context, newContainer, mBmp, list)
        } else {
            MessageNotification(context, newContainer, mBmp, list)
        }
        notification.show(NotificationUtils2.getNotificationManager(context))
    }

    fun removeMessageNotification(context: Context, peerId: Int, messageId: Int, removeOlder: Boolean) {
        val info = PushMessageStore.loadMessageInfo(peerId).blockingGetOrNull() ?: return
        val oldContainer = info.container ?: return
        val pushes = info.pushes ?: return
        if (pushes.isEmpty()) return
        val list = pushes.sortedBy { it.id }
        // If ids repeat, indexOfLast picks the last matching entry in id order.
        val idx = list.indexOfLast { it.id == messageId }
        if (idx < 0) return
        // With removeOlder, the message and every older one are dropped: ids [5, 7, 9] with 7
        // removed leave [9]; without it they leave [5, 9].
        val filtered = if (removeOlder) list.subList(idx + 1, list.size) else list.toMutableList().apply { removeAt(idx) }
        // When nothing is left, the dialog's notification and stored info are dropped rather than
        // showing an empty notification.
        if (filtered.isEmpty()) {
            dismissMessage(context, peerId)
            return
        }
        val lastMsg = filtered.last()
        val newContainer = MessageNotificationContainer(
                oldContainer.title, lastMsg.message, oldContainer.avatarUrl,
                MessageNotification.getMessageTag(peerId, lastMsg.id ?: 0), false,
                lastMsg.sender, peerId, lastMsg.id ?: 0, false,
                oldContainer.isSilent, oldContainer.isHidden)
        newContainer.setPending(true)
        PushMessageStore.saveMessageInfo(peerId, MessageNotificationInfo(newContainer, info.imageUrl, filtered))
        val mBmp = VKImageLoader.getCircleBitmap(info.imageUrl).blockingGetOrNull()
        val notification = if (peerId > 2_000_000_000.0) {
            ChatMessageNotification(context, newContainer, mBmp, filtered)
        } else {
            MessageNotification(context, newContainer, mBmp, filtered)
        }
        notification.show(NotificationUtils2.getNotificationManager(context))
    }
}
