/*
 * Replaces the stored copy of an edited message with the event's content, or with the loaded
 * message when the event carries none. A message that storage does not hold is neither loaded nor
 * stored.
 */
package com.vk.im.engine.internal.longpoll.actions

import com.vk.core.extensions.contains
import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.longpoll.LongPollDeleteSink
import com.vk.im.engine.internal.longpoll.LongPollEventHandler
import com.vk.im.engine.internal.longpoll.LongPollInfo
import com.vk.im.engine.internal.longpoll.LongPollSink
import com.vk.im.engine.internal.merge.messages.MsgSimpleMerge
import com.vk.im.engine.models.attachments.MsgEditLpEvent
import com.vk.im.engine.models.messages.Msg

/**
 * An edited message: the new content replaces the stored one (a message not stored here is left alone).
 */
internal class MessageEditSync(private val engine: EngineApi, private val event: MsgEditLpEvent) : LongPollEventHandler() {
    private var stored: Msg? = null

    /**
     * Queries storage on each call, so collectMissing and onEvent each check again.
     */
    private fun isStored() = engine.storage.messagesDelegate.entryDelegate.getByVkIds(listOf(event.msgVkId)).isNotEmpty()

    override fun collectMissing(lpInfo: LongPollInfo, deleteSink: LongPollDeleteSink) {
        // All three must hold, so an edit of a message storage does not hold triggers no load.
        if (event.msg == null && !lpInfo.messages.contains(event.msgVkId) && isStored()) {
            deleteSink.msgIds.add(event.msgVkId)
        }
    }

    override fun onEvent(info: LongPollInfo) {
        val msg = event.msg ?: info.messages[event.msgVkId] ?: return
        if (!isStored()) return
        // The first merged message is kept for the edit event; an empty result reports nothing.
        stored = MsgSimpleMerge(msg).map(engine).firstOrNull()
    }

    override fun collectChanges(sink: LongPollSink) {
        stored?.let { sink.msgEdited(it) }
    }
}
