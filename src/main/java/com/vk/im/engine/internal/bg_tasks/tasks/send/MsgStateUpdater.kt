/*
 * Persists a new sync state for a user's message inside one storage transaction. It loads the
 * message, requires a MsgFromUser, stamps the local time and the given state, and sets every
 * attachment not already DONE to attachState. It then merges the message back with a weighted
 * merge if it is not synced, or a simple merge otherwise, and dispatches a sync-state event.
 */
package com.vk.im.engine.internal.bg_tasks.tasks.send

import android.support.annotation.WorkerThread
import com.vk.core.network.ServerTimeDiff
import com.vk.im.engine.EngineApi
import com.vk.im.engine.event.MsgSyncStateEvent
import com.vk.im.engine.internal.merge.messages.MsgSimpleMerge
import com.vk.im.engine.internal.merge.messages.MsgWeightedMerge
import com.vk.im.engine.internal.merge.messages.WeightStrategy
import com.vk.im.engine.models.attaches.AttachSyncState
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.models.messages.MsgSyncState

/**
 * Обновляет данные сообщения от юзера
 */
object MsgStateUpdater {
    /**
     * Throws IllegalArgumentException from inside the transaction when the message is missing or
     * is not from a user.
     */
    @JvmStatic
    @WorkerThread
    fun updateMsgState(engine: EngineApi, msgLocalId: Int, state: MsgSyncState, attachState: AttachSyncState, weightStrategy: WeightStrategy = WeightStrategy.AUTO) {
        val messagesDelegate = engine.storage.messagesDelegate
        engine.storage.runInTransaction {
            val msg = messagesDelegate.entryDelegate.getByLocalId(msgLocalId)
                ?: throw IllegalArgumentException(
                    "Msg with localId = $msgLocalId not exist"
                )

            if (msg !is MsgFromUser) {
                throw IllegalArgumentException(
                    "Msg with localId = $msgLocalId is not from user"
                )
            }

            msg.time = ServerTimeDiff.getLocalTime()
            msg.syncState = state

            // DONE attachments are left as they are. With three attachments of which one is DONE,
            // only the other two receive attachState.
            for (attach in msg.attaches) {
                if (attach.syncState !== AttachSyncState.DONE) {
                    attach.syncState = attachState
                }
            }

            // weightStrategy is used only on the weighted branch; for synced messages it is
            // ignored.
            if (msg.isNotSynced) {
                MsgWeightedMerge(msg, weightStrategy).map(engine)
            } else {
                MsgSimpleMerge(msg).map(engine)
            }
            // Уведомляем UI
            engine.dispatch(this, MsgSyncStateEvent(MsgSendBgTask.TAG, msg.dialogId, msg.localId))
        }
    }
}
