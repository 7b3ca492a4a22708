/*
 * Saves the member from a member-add event into the dialog's stored member list and writes -1 as
 * the dialog's members count.
 */
package com.vk.im.engine.internal.longpoll.actions

import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.longpoll.LongPollEventHandler
import com.vk.im.engine.internal.longpoll.LongPollInfo
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.attachments.DialogMemberAddLpEvent
import com.vk.im.engine.models.dialogs.DialogMember
import com.vk.im.engine.models.dialogs.DialogMembersList
import com.vk.core.network.ServerTimeDiff

internal class DialogMemberAddAction(private val engine: EngineApi,
                                     event: DialogMemberAddLpEvent)
    : LongPollEventHandler() {

    private val dialogId = event.dialogId
    private val member = event.member

    override fun onEvent(info: LongPollInfo) {
        // If the event has no member, onEvent returns before touching storage. Otherwise the new
        // entry gets a fresh Member, the current local time from ServerTimeDiff and both boolean
        // flags set to false.
        val dm = DialogMember(member ?: return, Member(), ServerTimeDiff.getLocalTime(), false, false)
        val storage = engine.storage.dialogsDelegate.dialogDelegate.chatMembers
        storage.saveMembers(dialogId, DialogMembersList(dm))
        engine.storage.dialogsDelegate.entryDelegate.setMembersCount(dialogId, -1)
    }
}
