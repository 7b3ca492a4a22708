/*
 * Deletes one message of a dialog, matched by its server id, from both the history and the message
 * entries, and marks the dialog changed.
 */
package com.vk.im.engine.internal.longpoll.actions

import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.longpoll.LongPollDeleteSink
import com.vk.im.engine.internal.longpoll.LongPollEventHandler
import com.vk.im.engine.internal.longpoll.LongPollInfo
import com.vk.im.engine.internal.longpoll.LongPollSink
import com.vk.im.engine.internal.storage.CompareMode
import com.vk.im.engine.internal.storage.delegates.messages.entry.MsgCondition
import com.vk.im.engine.models.messages.MsgSyncState

/**
 * Message msgVkId of dialogId was deleted (hidden): it is removed from the history and the entries.
 */
internal class DialogFlagSync(private val engine: EngineApi, private val dialogId: Int, private val msgVkId: Int) :
    LongPollEventHandler() {

    override fun onEvent(info: LongPollInfo) {
        // The id range starts and ends at msgVkId, so it matches just that id; only messages in
        // DONE state match, so messages in any other sync state stay.
        val condition = MsgCondition.Builder()
            .byDialogId(dialogId)
            .byVkIdRange(msgVkId, msgVkId)
            .bySyncState(CompareMode.EQUAL, MsgSyncState.DONE)
            .build()
        engine.storage.messagesDelegate.historyDelegate.deleteMessages(condition)
        engine.storage.messagesDelegate.entryDelegate.deleteByCondition(condition)
    }

    override fun collectChanges(sink: LongPollSink) {
        // The dialog is reported even when no message matched.
        sink.addDialogId(dialogId)
    }
}
