/*
 * Pins a message in one dialog when a pin event arrives. If storage already holds the message as a
 * MsgFromUser, it is pinned directly. Otherwise the whole dialog is loaded for the batch and
 * merged with DialogsMerge. collectMissing makes the same storage lookup to decide whether the
 * dialog has to be requested.
 */
package com.vk.im.engine.internal.longpoll.actions

import com.vk.core.extensions.contains
import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.longpoll.LongPollDeleteSink
import com.vk.im.engine.internal.longpoll.LongPollEventHandler
import com.vk.im.engine.internal.longpoll.LongPollInfo
import com.vk.im.engine.internal.longpoll.LongPollSink
import com.vk.im.engine.internal.merge.dialogs.DialogsMerge
import com.vk.im.engine.internal.merge.dialogs.PinnedMessages
import com.vk.im.engine.models.attachments.DialogPinnedMsgAttachLpEvent
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgFromUser

internal class MessageMergeAction(private val engine: EngineApi,
                                  event: DialogPinnedMsgAttachLpEvent)
    : LongPollEventHandler() {

    private val dialogId = event.dialogId
    private val msgId = event.cnvMsgId
    private var changed = false

    override fun collectMissing(lpInfo: LongPollInfo, deleteSink: LongPollDeleteSink) {
        if (findMsg(engine, dialogId, msgId) !is MsgFromUser) {
            deleteSink.dialogIds.addIf(dialogId, !lpInfo.dialogs.contains(dialogId))
        }
    }

    override fun onEvent(info: LongPollInfo) {
        // If a message with this id is already pinned, changed stays false and nothing is
        // reported.
        if (PinnedMessages.isPinnedById(engine, dialogId, msgId)) return
        val msg = findMsg(engine, dialogId, msgId)
        if (msg is MsgFromUser) {
            PinnedMessages.pin(engine, dialogId, msg, true)
            changed = true
        } else {
            // The !! relies on collectMissing having requested the dialog, and throws if info has
            // no entry for it.
            val dialog = info.dialogs[dialogId]!!
            DialogsMerge(dialog).map(engine)
            changed = true
        }
    }

    override fun collectChanges(sink: LongPollSink) {
        if (changed) sink.addDialogId(dialogId)
    }

    private fun findMsg(engine: EngineApi, dialogId: Int, msgId: Int): Msg? {
        return engine.storage.messagesDelegate.entryDelegate.findByCnvMsgId(dialogId, msgId)
    }
}
