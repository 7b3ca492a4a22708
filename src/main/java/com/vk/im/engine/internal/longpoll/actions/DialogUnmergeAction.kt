/*
 * Unpins the pinned message of one dialog if one is pinned, and reports the dialog only in that
 * case.
 */
package com.vk.im.engine.internal.longpoll.actions

import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.longpoll.LongPollEventHandler
import com.vk.im.engine.internal.longpoll.LongPollInfo
import com.vk.im.engine.internal.longpoll.LongPollSink
import com.vk.im.engine.internal.merge.dialogs.PinnedMessages
import com.vk.im.engine.models.attachments.DialogPinnedMsgDetachLpEvent

internal class DialogUnmergeAction(private val engine: EngineApi,
                                   event: DialogPinnedMsgDetachLpEvent)
    : LongPollEventHandler() {

    private val dialogId = event.dialogId
    private var merged = false

    /**
     * Reads nothing from info, because the pinned state comes from storage through PinnedMessages.
     * The class also has no collectMissing override.
     */
    override fun onEvent(info: LongPollInfo) {
        if (!PinnedMessages.isPinned(engine, dialogId)) return
        PinnedMessages.unpin(engine, dialogId)
        merged = true
    }

    override fun collectChanges(sink: LongPollSink) {
        if (merged) sink.addDialogId(dialogId)
    }
}
