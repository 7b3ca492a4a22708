/*
 * Marks the event's member as an admin of the dialog directly in chat member storage. Only onEvent
 * is overridden, and the write happens outside runInTransaction.
 */
package com.vk.im.engine.internal.longpoll.actions

import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.longpoll.LongPollEventHandler
import com.vk.im.engine.internal.longpoll.LongPollInfo
import com.vk.im.engine.models.attachments.DialogAdminAddLpEvent

internal class MemberAddAction(private val engine: EngineApi,
                               action: DialogAdminAddLpEvent)
    : LongPollEventHandler() {

    private val dialogId = action.dialogId
    private val member = action.member

    override fun onEvent(info: LongPollInfo) {
        engine.storage.dialogsDelegate.dialogDelegate.chatMembers.setAdmin(dialogId, member, true)
    }
}
