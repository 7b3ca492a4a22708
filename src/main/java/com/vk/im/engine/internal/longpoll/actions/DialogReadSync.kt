/*
 * Moves the stored read mark for a dialog's outgoing messages forward and reports the read.
 */
package com.vk.im.engine.internal.longpoll.actions

import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.longpoll.LongPollDeleteSink
import com.vk.im.engine.internal.longpoll.LongPollEventHandler
import com.vk.im.engine.internal.longpoll.LongPollInfo
import com.vk.im.engine.internal.longpoll.LongPollSink

/**
 * The peer has read the outgoing messages of dialogId till msgId.
 */
internal class DialogReadSync(private val engine: EngineApi, private val dialogId: Int, private val msgId: Int) :
    LongPollEventHandler() {
    private var changed = false

    override fun onEvent(info: LongPollInfo) {
        val entries = engine.storage.dialogsDelegate.entryDelegate
        val dialog = entries.getDialog(dialogId) ?: return
        // The mark only moves forward: with 50 stored, an event for 40 or 50 is ignored.
        if (dialog.readTillOutMsgVkId >= msgId) return
        entries.put(listOf(dialog.copy(readTillOutMsgVkId = msgId)))
        changed = true
    }

    override fun collectChanges(sink: LongPollSink) {
        // false marks the read as one of outgoing messages.
        if (changed) sink.msgRead(dialogId, msgId, false)
    }
}
