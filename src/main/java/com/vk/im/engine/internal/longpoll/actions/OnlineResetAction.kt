/*
 * A long-poll handler that clears every stored user's online state to Online.NONE. It then tells
 * the sink that all online states changed.
 */
package com.vk.im.engine.internal.longpoll.actions

import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.longpoll.LongPollEventHandler
import com.vk.im.engine.internal.longpoll.LongPollInfo
import com.vk.im.engine.internal.longpoll.LongPollSink
import com.vk.im.engine.models.Online

internal class OnlineResetAction(private val engine: EngineApi) : LongPollEventHandler() {
    override fun onEvent(info: LongPollInfo) {
        engine.storage.usersDelegate.updateOnlineForAll(Online.NONE)
    }

    override fun collectChanges(sink: LongPollSink) {
        sink.allOnlineChanged(true)
    }
}
