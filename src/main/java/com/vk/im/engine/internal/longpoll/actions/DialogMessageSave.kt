/*
 * Reloads a dialog named by an event and merges the dialog and its latest message into storage.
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

/**
 * The messages of dialogId till tillMsgVkId were restored: the dialog and its latest message are loaded again.
 */
internal class DialogMessageSave(private val engine: EngineApi, private val dialogId: Int, private val tillMsgVkId: Int) :
    LongPollEventHandler() {
    private var changed = false

    /**
     * The dialog is requested whenever this batch has not loaded it, even when storage already
     * holds it.
     */
    override fun collectMissing(lpInfo: LongPollInfo, deleteSink: LongPollDeleteSink) {
        if (!lpInfo.dialogs.contains(dialogId)) deleteSink.dialogIds.add(dialogId)
    }

    override fun onEvent(info: LongPollInfo) {
        // Without a loaded dialog nothing is merged and no change is reported.
        val dialog = info.dialogs[dialogId] ?: return
        DialogsMerge(dialog).map(engine)
        // The latest message is merged only when the loader supplied one for this dialog.
        info.latestMsgs[dialogId]?.let { MsgSimpleMerge(it).map(engine) }
        changed = true
    }

    override fun collectChanges(sink: LongPollSink) {
        if (changed) sink.addDialogId(dialogId)
    }
}
