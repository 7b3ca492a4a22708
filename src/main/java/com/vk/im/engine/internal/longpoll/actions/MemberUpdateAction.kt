package com.vk.im.engine.internal.longpoll.actions

import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.longpoll.LongPollEventHandler
import com.vk.im.engine.internal.longpoll.LongPollInfo
import com.vk.im.engine.models.attachments.DialogAdminRemoveLpEvent

/**
 * Clears the admin flag of member in dialogId directly in storage, outside a transaction, and
 * reports no dialog id.
 */
internal class MemberUpdateAction(private val engine: EngineApi,
                                  action: DialogAdminRemoveLpEvent)
    : LongPollEventHandler() {

    private val dialogId = action.dialogId
    private val member = action.member

    override fun onEvent(info: LongPollInfo) {
        engine.storage.dialogsDelegate.dialogDelegate.chatMembers.setAdmin(dialogId, member, false)
    }
}
