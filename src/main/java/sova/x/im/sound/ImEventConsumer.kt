package sova.x.im.sound

import com.vk.im.engine.event.ContentChangedEvent
import com.vk.im.engine.event.EngineEvent
import com.vk.im.engine.event.MsgSendFailedEvent
import com.vk.im.engine.event.OnAuthRevokedEvent
import com.vk.im.engine.event.OnBatchUpdateEvent
import com.vk.im.engine.event.OnBgSyncUpdateEvent
import com.vk.im.engine.event.OnFriendsUpdatedEvent
import com.vk.im.engine.event.OnHistoryCorruptionDetectedEvent
import com.vk.im.engine.event.OnMsgDeletedEvent
import com.vk.im.engine.event.OnMsgEditEvent
import com.vk.im.engine.event.OnMsgReadEvent
import com.vk.im.engine.event.OnNewMessagesEvent
import com.vk.im.engine.event.OnStickersUpdatedEvent
import com.vk.im.engine.event.OnUserAllOfflineEvent
import com.vk.im.engine.event.OnUserUpdateEvent
import com.vk.stickers.StickerCache
import io.reactivex.functions.Consumer
import sova.x.im.notifications.NotificationsManager

class ImEventConsumer(private val handler: ImNotifier) : Consumer<Any> {
    override fun accept(`object`: Any) {
        // Any item that is not an EngineEvent throws ClassCastException here.
        val o = `object` as EngineEvent
        // The first matching branch wins, and types not listed are ignored. Read events clear
        // notifications only when incoming. From batch updates only the nested deletions are
        // forwarded.
        when (o) {
            is OnAuthRevokedEvent -> ImNotifier.clearAuth()
            is OnBgSyncUpdateEvent -> handler.markSyncTime()
            is ContentChangedEvent -> handler.checkCachedDialogs()
            is OnFriendsUpdatedEvent -> ImNotifier.syncFriends(o.friends)
            is OnNewMessagesEvent -> handler.onNewMessages(o.dialogId, o.msgIds)
            is MsgSendFailedEvent -> ImNotifier.dismissNotificationFor(o.dialogId, o.msgId)
            is OnMsgReadEvent -> if (o.isIncoming) NotificationsManager.onMsgRead(o.dialogId, o.tillMsgId)

            is OnMsgEditEvent -> NotificationsManager.onMsgEdited(o.dialogId, o.msgId)
            is OnUserUpdateEvent -> ImNotifier.syncFriends(o.users.friends)
            is OnUserAllOfflineEvent -> ImNotifier.resetFriends()
            is OnStickersUpdatedEvent -> StickerCache.get().reload()

            is OnHistoryCorruptionDetectedEvent -> handler.onTrackedEvent(o)
            is OnBatchUpdateEvent -> o.events.filterIsInstance<OnMsgDeletedEvent>().forEach { NotificationsManager.onMsgDeleted(it.dialogId, it.msgIds) }
        }
    }
}
