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
     * The storage phase goes up by one, so every row stamped with an older phase counts as stale
     * and loads again. For example, 7 becomes 8.
     */
    private object VersionIncrementTask : Query<Unit> {
        override fun run(storage: EngineStorage) {
            storage.profilesDelegate.phase = storage.profilesDelegate.phase + 1
        }
    }
}
