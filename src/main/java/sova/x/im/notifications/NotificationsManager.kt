package sova.x.im.notifications

import android.app.NotificationManager
import android.content.Context
import android.support.v4.app.NotificationCompat
import android.util.SparseArray
import com.vk.core.util.AppContextHolder
import com.vk.im.engine.utils.collection.IntCollection
import sova.x.NotificationUtils

/**
 * Shows one notification per dialog with the number of unread new messages, and takes it away
 * when those messages are read, deleted or cancelled.
 */
object NotificationsManager {
    private const val CHANNEL_ID = "messages"
    private const val TAG = "im_messages"

    /** Unread notified message ids by dialog id. */
    private val unread = SparseArray<MutableSet<Int>>()

    @Synchronized
    fun showNewMessages(dialogId: Int, msgIds: IntCollection) {
        val ids = unread.get(dialogId) ?: HashSet<Int>().also { unread.put(dialogId, it) }
        msgIds.forEach { ids.add(it) }
        if (ids.isNotEmpty()) {
            post(dialogId, ids.size)
        }
    }

    @Synchronized
    fun cancelMessage(dialogId: Int, msgId: Int) {
        val ids = unread.get(dialogId) ?: return
        ids.remove(msgId)
        update(dialogId, ids)
    }

    /** Messages up to [tillMsgId] were read elsewhere. */
    @Synchronized
    fun onMsgRead(dialogId: Int, tillMsgId: Int) {
        val ids = unread.get(dialogId) ?: return
        ids.removeAll { it <= tillMsgId }
        update(dialogId, ids)
    }

    /** The notification counts messages only, so an edit leaves it as it is. */
    @Synchronized
    fun onMsgEdited(dialogId: Int, msgId: Int) {
        unread.get(dialogId)?.let { if (it.contains(msgId)) post(dialogId, it.size) }
    }

    @Synchronized
    fun onMsgDeleted(dialogId: Int, msgIds: IntCollection) {
        val ids = unread.get(dialogId) ?: return
        msgIds.forEach { ids.remove(it) }
        update(dialogId, ids)
    }

    private fun update(dialogId: Int, ids: Set<Int>) {
        if (ids.isEmpty()) {
            unread.remove(dialogId)
            manager().cancel(TAG, dialogId)
        } else {
            post(dialogId, ids.size)
        }
    }

    private fun post(dialogId: Int, count: Int) {
        val context = AppContextHolder.appContext
        val manager = manager()
        NotificationUtils.ensureChannel(manager, CHANNEL_ID, context.getString(com.vk.im.ui.R.string.vkim_notification_channel_messages))
        val text = context.resources.getQuantityString(com.vk.im.ui.R.plurals.vkim_notification_new_messages, count, count)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle(context.getString(com.vk.im.ui.R.string.vkim_dialogs_header_title))
                .setContentText(text)
                .setNumber(count)
                .setAutoCancel(true)
                .build()
        manager.notify(TAG, dialogId, notification)
    }

    private fun manager(): NotificationManager =
            AppContextHolder.appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
