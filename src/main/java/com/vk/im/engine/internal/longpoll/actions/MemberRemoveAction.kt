/*
 * Removes the event's member from the dialog's stored member list. Only onEvent is overridden, and
 * the removal is a direct storage call without runInTransaction.
 */
package com.vk.im.engine.internal.longpoll.actions

import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.longpoll.LongPollEventHandler
import com.vk.im.engine.internal.longpoll.LongPollInfo
import com.vk.im.engine.models.attachments.DialogMemberRemoveLpEvent

internal class MemberRemoveAction(private val engine: EngineApi,
                                  action: DialogMemberRemoveLpEvent)
    : LongPollEventHandler() {

    private val dialogId = action.dialogId
    private val member = action.member

    override fun onEvent(info: LongPollInfo) {
        engine.storage.dialogsDelegate.dialogDelegate.chatMembers.removeMember(dialogId, member)
    }
}
