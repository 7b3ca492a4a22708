/*
 * Sets a stored dialog's unread count, or zeroes it when reset is set, and reports the dialog once
 * the batch is done.
 */
package com.vk.im.engine.internal.longpoll.actions

import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.longpoll.LongPollDeleteSink
import com.vk.im.engine.internal.longpoll.LongPollEventHandler
import com.vk.im.engine.internal.longpoll.LongPollInfo
import com.vk.im.engine.internal.longpoll.LongPollSink

/**
 * The unread counter of dialog peerId was set to counter.
 */
internal class CounterResetSync(
    private val engine: EngineApi,
    private val peerId: Int,
    private val counter: Int,
    private val reset: Boolean
) : LongPollEventHandler() {
    private var changed = false

    override fun onEvent(info: LongPollInfo) {
        val entries = engine.storage.dialogsDelegate.entryDelegate
        // A dialog not in storage is left alone and produces no change event.
        val dialog = entries.getDialog(peerId) ?: return
        // Example: counter 7 with reset false stores 7; reset true stores 0, whatever counter
        // says.
        entries.put(listOf(dialog.copy(countUnread = if (reset) 0 else counter)))
        changed = true
    }

    override fun collectChanges(sink: LongPollSink) {
        if (changed) sink.unreadCountChanged(peerId)
    }
}
