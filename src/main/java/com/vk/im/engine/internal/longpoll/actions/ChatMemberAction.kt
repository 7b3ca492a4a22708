/*
 * A long-poll handler that reports a changed chat member to the sink, passing the dialog id and
 * the member it was built with.
 */
package com.vk.im.engine.internal.longpoll.actions

import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.longpoll.LongPollEventHandler
import com.vk.im.engine.internal.longpoll.LongPollSink
import com.vk.im.engine.models.Member

internal class ChatMemberAction(private val engine: EngineApi,
                                private val dialogId: Int,
                                private val member: Member) : LongPollEventHandler() {
    override fun collectChanges(sink: LongPollSink) = sink.memberChanged(dialogId, member)
}
