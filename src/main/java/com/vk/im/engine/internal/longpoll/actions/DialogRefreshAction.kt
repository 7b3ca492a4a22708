/*
 * Merges the freshly loaded copy of one dialog into storage and always reports its id.
 */
package com.vk.im.engine.internal.longpoll.actions

import com.vk.core.extensions.notContains
import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.longpoll.LongPollDeleteSink
import com.vk.im.engine.internal.longpoll.LongPollEventHandler
import com.vk.im.engine.internal.longpoll.LongPollInfo
import com.vk.im.engine.internal.longpoll.LongPollSink
import com.vk.im.engine.internal.merge.dialogs.DialogsMerge
import com.vk.im.engine.models.attachments.DialogFullUpdateLpEvent

internal class DialogRefreshAction(private val engine: EngineApi,
                                   event: DialogFullUpdateLpEvent)
    : LongPollEventHandler() {

    private val dialogId = event.dialogId

    override fun collectMissing(lpInfo: LongPollInfo, deleteSink: LongPollDeleteSink) {
        // The id is added only when lpInfo has no entry for it, so a dialog that is already loaded
        // is not fetched again.
        deleteSink.dialogIds.addIf(dialogId, lpInfo.dialogs.notContains(dialogId))
    }

    override fun onEvent(info: LongPollInfo) {
        // Unlike DialogMergeAction, this calls DialogsMerge without runInTransaction. The !!
        // throws if the dialog is missing from info.
        val dialog = info.dialogs[dialogId]!!
        DialogsMerge(dialog).map(engine)
    }

    override fun collectChanges(sink: LongPollSink) {
        sink.addDialogId(dialogId)
    }
}
