/*
 * Stores a new message from the long poll and moves its dialog's last-message id forward.
 * collectMissing asks for the message only when the event carries none. It asks for the dialog
 * only when neither this batch nor storage has it. onEvent then merges both and updates the dialog
 * entry.
 */
package com.vk.im.engine.internal.longpoll.actions

import com.vk.core.extensions.contains
import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.longpoll.LongPollDeleteSink
import com.vk.im.engine.internal.longpoll.LongPollEventHandler
import com.vk.im.engine.internal.longpoll.LongPollInfo
import com.vk.im.engine.internal.longpoll.LongPollSink
import com.vk.im.engine.internal.merge.dialogs.DialogsMerge
import com.vk.im.engine.internal.merge.messages.MsgSimpleMerge
import com.vk.im.engine.models.conversations.BotKeyboard
import com.vk.im.engine.models.messages.Msg

/**
 * A new message of dialogId: stores it into the history and makes it the dialog's last message (an incoming one
 * counts as unread). A message the event does not carry, and a dialog not stored yet, are loaded first.
 */
internal class DialogMessageSync(
    private val engine: EngineApi,
    private val dialogId: Int,
    private val msgVkId: Int,
    private val msg: Msg?,
    private val botKeyboard: BotKeyboard?
) : LongPollEventHandler() {
    private var stored: Msg? = null

    override fun collectMissing(lpInfo: LongPollInfo, deleteSink: LongPollDeleteSink) {
        if (msg == null && !lpInfo.messages.contains(msgVkId)) deleteSink.msgIds.add(msgVkId)
        if (!lpInfo.dialogs.contains(dialogId) && engine.storage.dialogsDelegate.entryDelegate.getDialog(dialogId) == null) {
            deleteSink.dialogIds.add(dialogId)
        }
    }

    override fun onEvent(info: LongPollInfo) {
        info.dialogs[dialogId]?.let { DialogsMerge(it).map(engine) }
        // With no message in the event or among the loaded ones, nothing is stored and no add
        // event follows.
        val newMsg = msg ?: info.messages[msgVkId] ?: return
        stored = MsgSimpleMerge(newMsg).map(engine).firstOrNull()
        val entries = engine.storage.dialogsDelegate.entryDelegate
        val dialog = entries.getDialog(dialogId) ?: return
        // An older or repeated id leaves the entry alone: with lastMsgVkId 100, an incoming 101
        // raises unread from 3 to 4, and a second 101 changes nothing.
        if (dialog.lastMsgVkId >= msgVkId) return
        entries.put(listOf(dialog.copy(
            lastMsgVkId = msgVkId,
            countUnread = if (newMsg.isIncoming) dialog.countUnread + 1 else dialog.countUnread,
            keyboard = botKeyboard ?: dialog.keyboard
        )))
    }

    override fun collectChanges(sink: LongPollSink) {
        // The add event follows whenever the message was merged, even if the dialog entry was left
        // as it was.
        stored?.let { sink.msgAdded(it) }
    }
}
