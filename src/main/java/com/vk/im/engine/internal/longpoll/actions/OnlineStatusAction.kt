/*
 * A long-poll handler for one user's online change. It stores the user's status and last-seen
 * time, then reports the user's change to the sink.
 */
package com.vk.im.engine.internal.longpoll.actions

import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.longpoll.LongPollEventHandler
import com.vk.im.engine.internal.longpoll.LongPollInfo
import com.vk.im.engine.internal.longpoll.LongPollSink
import com.vk.im.engine.models.Online
import com.vk.im.engine.models.attachments.UserOnlineChangeLpEvent

internal class OnlineStatusAction(private val engine: EngineApi,
                                  private val status: UserOnlineChangeLpEvent) : LongPollEventHandler() {
    override fun onEvent(info: LongPollInfo) {
        // A null online value is stored as Online.NONE.
        engine.storage.usersDelegate.updateOnline(status.userId, status.online ?: Online.NONE, status.lastSeen)
    }

    override fun collectChanges(sink: LongPollSink) {
        // The sink gets the raw value, which can still be null, not the Online.NONE fallback that
        // was stored.
        sink.onlineChanged(status.userId, status.online)
    }
}
