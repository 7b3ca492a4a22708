package com.vk.im.engine.internal.longpoll.actions

import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.longpoll.LongPollEventHandler
import com.vk.im.engine.internal.longpoll.LongPollInfo
import com.vk.im.engine.internal.longpoll.LongPollSink
import com.vk.im.engine.internal.storage.Query
import com.vk.im.engine.models.dialogs.UnreadCount

internal class DialogCounterAction(private val engine: EngineApi,
                                   private val dialogId: Int) : LongPollEventHandler() {
    override fun onEvent(info: LongPollInfo) {
        engine.storage.runInTransaction(Query {
            // The count stored for this dialog is the system-wide unread value, not one computed
            // for the dialog here.
            val unreadCount = it.profilesDelegate.unreadCount

            it.dialogsDelegate.unreadCountStorage.update(UnreadCount(dialogId, unreadCount))
        })
    }

    override fun collectChanges(sink: LongPollSink) {
        // Only this dialog id is reported.
        sink.unreadCountChanged(dialogId)
    }
}
