package com.vk.im.engine.internal.longpoll.actions

import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.longpoll.LongPollEventHandler
import com.vk.im.engine.internal.longpoll.LongPollInfo
import com.vk.im.engine.internal.longpoll.LongPollSink
import com.vk.im.engine.internal.storage.EngineStorage
import com.vk.im.engine.internal.storage.Query

internal class SystemVersionBumpAction(private val engine: EngineApi) : LongPollEventHandler() {

    override fun onEvent(info: LongPollInfo) {
        engine.storage.runInTransaction(VersionIncrementTask)
    }

    override fun collectChanges(sink: LongPollSink) {
        sink.reloadAll = true
    }

    /**
     * The read, the increment and both updateVersion calls share one transaction, so the stored
     * version and the rows given it change together. For example, 7 becomes 8.
     */
    private object VersionIncrementTask : Query<Unit> {
        override fun run(storage: EngineStorage) {
            val version = storage.profilesDelegate.version + 1
            storage.profilesDelegate.version = version
            storage.messagesDelegate.dialogs.updateVersion(0, version)
            storage.messagesDelegate.attachments.updateVersion(0, version)
        }
    }
}
