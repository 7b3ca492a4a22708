package com.vk.im.engine.internal.longpoll.actions

import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.longpoll.LongPollEventHandler
import com.vk.im.engine.internal.longpoll.LongPollInfo
import com.vk.im.engine.internal.longpoll.LongPollSink

/**
Marks offline users as not synced, so they load again. The change is reported as reloadAll rather than as dialog ids.
 */
internal class StorageResetAction(private val engine: EngineApi) : LongPollEventHandler() {

    override fun onEvent(info: LongPollInfo) {
        engine.storage.usersDelegate.resetOfflineUsers()
    }

    override fun collectChanges(sink: LongPollSink) {
        sink.reloadAll = true
    }
}
