/*
 * Replaces one dialog in storage with the copy loaded for this long-poll batch. collectMissing
 * asks for the dialog when LongPollInfo lacks it. HistoryLoader then reads those ids and fills
 * LongPollInfo.dialogs, and onEvent reads the entry from there.
 */
package com.vk.im.engine.internal.longpoll.actions

import com.vk.core.extensions.contains
import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.longpoll.LongPollDeleteSink
import com.vk.im.engine.internal.longpoll.LongPollEventHandler
import com.vk.im.engine.internal.longpoll.LongPollInfo
import com.vk.im.engine.internal.longpoll.LongPollSink
import com.vk.im.engine.internal.merge.dialogs.DialogsMerge
import com.vk.im.engine.internal.storage.EngineStorage
import com.vk.im.engine.internal.storage.Query
import com.vk.im.engine.models.attachments.DialogBarUpdateLpEvent

internal class DialogMergeAction(
    private val engine: EngineApi,
    private val payload: DialogBarUpdateLpEvent
) : LongPollEventHandler() {

    override fun collectMissing(lpInfo: LongPollInfo, deleteSink: LongPollDeleteSink) {
        if (!lpInfo.dialogs.contains(payload.dialogId)) deleteSink.dialogIds.add(payload.dialogId)
    }

    override fun onEvent(info: LongPollInfo) {
        // The !! throws if the dialog was not loaded into info. The merge runs inside one storage
        // transaction, and its return value is dropped.
        val dialog = info.dialogs[payload.dialogId]!!
        engine.storage.runInTransaction(object : Query<Any> {
            override fun run(storage: EngineStorage): Any {
                return DialogsMerge(dialog).map(engine)
            }
        })
    }

    override fun collectChanges(sink: LongPollSink) {
        sink.addDialogId(payload.dialogId)
    }
}
