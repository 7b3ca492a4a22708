/*
 * Removes members from a chat in a fixed order: check that the dialog is a chat, cancel background
 * tasks if the current member is among those removed, ask the server to remove each user member,
 * drop every member from stored chat members, dispatch one MemberRemovedEvent per member, then
 * reload the dialog from the network and wait for it. Members of other types skip the server call
 * but are still removed locally and reported in events.
 */
package com.vk.im.engine.commands.dialogs

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.event.MemberRemovedEvent
import com.vk.im.engine.exceptions.ImEngineException
import com.vk.im.engine.internal.api_commands.messages.RemoveChatUserCommand
import com.vk.im.engine.internal.bg_tasks.filters.DialogIdFilter
import com.vk.im.engine.internal.bg_tasks.filters.MsgIdRejectFilter
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.PeerType
import com.vk.im.engine.models.Source
import com.vk.im.engine.utils.PeerIdUtils

/**
 * The private constructor takes a list, while the public one wraps a single member.
 */
class DialogsKickCmd private constructor(
        private val dialogId: Int,
        private val members: List<Member>,
        private val isAwaitNetwork: Boolean,
        private val changerTag: Any?
) : BaseCommand<Boolean>() {

    constructor(dialogId: Int, member: Member, isAwaitNetwork: Boolean, changerTag: Any?)
            : this(dialogId, listOf(member), isAwaitNetwork, changerTag)

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is DialogsKickCmd -> false
            dialogId != other.dialogId -> false
            members != other.members -> false
            isAwaitNetwork != other.isAwaitNetwork -> false
            changerTag != other.changerTag -> false
            else -> true
        }
    }

    override fun hashCode(): Int {
        var result = dialogId
        result = 31 * result + members.hashCode()
        result = 31 * result + isAwaitNetwork.hashCode()
        result = 31 * result + (changerTag?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "DialogsKickCmd(dialogId=$dialogId, members=$members, isAwaitNetwork=$isAwaitNetwork, changerTag=$changerTag)"
    }

    @Throws(Exception::class)
    override fun execute(env: EngineApi): Boolean {
        val type = PeerIdUtils.peerTypeOf(dialogId)
        // A non-chat dialog throws before any task is cancelled or request sent.
        if (type != PeerType.CHAT) {
            throw ImEngineException("Specified dialogId=$dialogId is not a chat")
        }
        // An empty list returns true with no request, storage change or event.
        if (members.isEmpty()) {
            return true
        }

        // Remove dialog/msgId background tasks
        if (members.contains(env.member)) {
            // Self leave to chat
            env.bgTaskManager.cancelMatching(DialogIdFilter(dialogId))
            env.bgTaskManager.cancelMatching(MsgIdRejectFilter(dialogId, "Kick from dialog"))
        }

        // Execute command
        removeMembers(env)

        // Save changes
        members.forEach { env.storage.dialogsDelegate.dialogDelegate.chatMembers.removeMember(dialogId, it) }
        // Each event carries changerTag, which may be null, while the dispatch source is this
        // command.
        env.dispatchAll(this, members.map { MemberRemovedEvent(changerTag, dialogId, it) })

        // Get fresh values
        val params = DialogsLoadParams(dialogId, Source.NETWORK, isAwaitNetwork, changerTag)
        // The reload result is ignored, and the method returns true once it completes.
        env.executeBlocking(this, GetDialogCmd(params))
        return true
    }

    private fun removeMembers(env: EngineApi) {
        val chatId = PeerIdUtils.toRawId(dialogId)
        // Calls run one after another in list order, using the chat's raw id.
        members.forEach { member ->
            if (member.type == MemberType.USER) {
                RemoveChatUserCommand(chatId, member.id, isAwaitNetwork).execute(env.apiConfig)
            }
        }
    }
}
