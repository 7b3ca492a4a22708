/*
 * Sets flags on one dialog and updates its unread count, which comes from the loaded dialog or
 * from merged.
 */
package com.vk.im.engine.internal.longpoll.actions

import com.vk.core.extensions.contains
import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.longpoll.LongPollDeleteSink
import com.vk.im.engine.internal.longpoll.LongPollEventHandler
import com.vk.im.engine.internal.longpoll.LongPollInfo
import com.vk.im.engine.internal.longpoll.LongPollSink
import com.vk.im.engine.internal.merge.dialogs.DialogUpdate

internal class DialogSyncAction(
    private val engine: EngineApi,
    private val dialogId: Int,
    private val flags: Int,
    private val merged: Int?
) : LongPollEventHandler() {
    private var changed = false

    /**
     * A non-null merged already supplies an unread count, so the dialog is not requested.
     */
    override fun collectMissing(lpInfo: LongPollInfo, deleteSink: LongPollDeleteSink) {
        if (merged != null) return
        if (!lpInfo.dialogs.contains(dialogId)) {
            deleteSink.dialogIds.add(dialogId)
        }
    }

    override fun onEvent(info: LongPollInfo) {
        // For example, merged = 3 with no loaded dialog gives 3. A loaded dialog with countUnread
        // 7 gives 7 whatever merged is. If both are absent, the count is null.
        val unreadCount = info.dialogs[dialogId]?.countUnread ?: merged
        changed = DialogUpdate(dialogId, flags, unreadCount = unreadCount).merge(engine)
    }

    override fun collectChanges(sink: LongPollSink) {
        if (changed) sink.addDialogId(dialogId)
        sink.addFlags(dialogId, flags)
    }
}
