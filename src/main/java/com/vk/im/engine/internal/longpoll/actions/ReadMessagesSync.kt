/*
 * Deletes all messages of a dialog up to a server id from the history and the entries, and marks
 * the dialog changed.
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
 * All messages of dialogId till tillMsgVkId were deleted: they are removed from the history and the entries.
 */
internal class ReadMessagesSync(private val engine: EngineApi, private val dialogId: Int, private val tillMsgVkId: Int) :
    LongPollEventHandler() {

    override fun onEvent(info: LongPollInfo) {
        // The range runs from id 1 to tillMsgVkId inclusive, so tillMsgVkId 30 removes ids 1
        // through 30; only DONE messages match.
        val condition = MsgCondition.Builder()
            .byDialogId(dialogId)
            .byVkIdRange(1, tillMsgVkId)
            .bySyncState(CompareMode.EQUAL, MsgSyncState.DONE)
            .build()
        // History and entries are both cleared with the same condition.
        engine.storage.messagesDelegate.historyDelegate.deleteMessages(condition)
        engine.storage.messagesDelegate.entryDelegate.deleteByCondition(condition)
    }

    /**
     * The dialog is reported even when nothing was deleted.
     */
    override fun collectChanges(sink: LongPollSink) {
        sink.addDialogId(dialogId)
    }
}
