/*
 * Receives engine events from an RxJava stream and turns them into notification work. Sync and
 * content changes go to the ImNotifier instance, and new, failed, read and edited messages update
 * notifications. User updates and all-offline events keep the friends state in step.
 */
package sova.x.im.sound

import com.vk.im.engine.event.ContentChangedEvent
import com.vk.im.engine.event.EngineEvent
import com.vk.im.engine.event.MsgSendFailedEvent
import com.vk.im.engine.event.OnBgSyncUpdateEvent
import com.vk.im.engine.event.OnHistoryCorruptionDetectedEvent
import com.vk.im.engine.event.OnMsgAddEvent
import com.vk.im.engine.event.OnMsgEditEvent
import com.vk.im.engine.event.OnMsgReadEvent
import com.vk.im.engine.event.OnUserAllOfflineEvent
import com.vk.im.engine.event.OnUserUpdateEvent
import com.vk.im.engine.utils.collection.IntArrayList
import io.reactivex.functions.Consumer
import sova.x.im.notifications.NotificationsManager

class ImEventConsumer(private val handler: ImNotifier) : Consumer<Any> {
    override fun accept(`object`: Any) {
        // Any object that is not an EngineEvent makes this cast throw ClassCastException. In the
        // branches below, new messages reach the handler as an IntArrayList of their local ids,
        // and several branches call through the ImNotifier type instead of the handler instance.
        val o = `object` as EngineEvent
        // The first matching branch wins, and types not listed are ignored. Read events clear
        // notifications only when incoming.
        when (o) {
            is OnBgSyncUpdateEvent -> handler.markSyncTime()
            is ContentChangedEvent -> handler.checkCachedDialogs()
            is OnMsgAddEvent -> handler.onNewMessages(o.dialogId, IntArrayList.fromArray(o.msgList.map { it.localId }.toIntArray()))
            is MsgSendFailedEvent -> ImNotifier.dismissNotificationFor(o.dialogId, o.msgLocalId)
            is OnMsgReadEvent -> if (o.isIncoming) NotificationsManager.onMsgRead(o.dialogId, o.tillMsgId)

            is OnMsgEditEvent -> NotificationsManager.onMsgEdited(o.dialogId, o.msgId)
            is OnUserUpdateEvent -> ImNotifier.syncFriends(o.users.cached)
            is OnUserAllOfflineEvent -> ImNotifier.resetFriends()

            is OnHistoryCorruptionDetectedEvent -> handler.onTrackedEvent(o)
        }
    }
}
