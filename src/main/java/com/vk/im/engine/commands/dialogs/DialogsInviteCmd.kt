/*
 * Invites a list of members to a chat. Only members of type USER are sent, with one add call each,
 * and users the server rejects with error code 15 are collected instead of failing the command.
 * execute dispatches a MemberAddedEvent for each user that was added and reloads the chat from the
 * network through GetDialogCmd. Rejected users are reported as a ChatInvitationException inside a
 * result that still has success set to true.
 */
package com.vk.im.engine.commands.dialogs

import com.vk.im.engine.event.MemberAddedEvent
import com.vk.im.api.exceptions.VKApiExecutionException
import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.exceptions.ChatInvitationException
import com.vk.im.engine.exceptions.ImEngineException
import com.vk.im.engine.internal.api_commands.messages.AddChatUserApiCmd
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.PeerType
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.DialogsInviteResult
import com.vk.im.engine.utils.PeerIdUtils

class DialogsInviteCmd : BaseCommand<DialogsInviteResult> {

    private val dialogId: Int
    private val members: List<Member>
    private val isAwaitNetwork: Boolean
    private val changerTag: Any?

    constructor(dialogId: Int, members: List<Member>, isAwaitNetwork: Boolean, changerTag: Any?) {
        this.dialogId = dialogId
        this.members = members
        this.isAwaitNetwork = isAwaitNetwork
        this.changerTag = changerTag
    }

    /**
     * Single-member form that wraps the member in a one-element list.
     */
    constructor(dialogId: Int, member: Member, isAwaitNetwork: Boolean, changerTag: Any?) :
            this(dialogId, listOf(member), isAwaitNetwork, changerTag)

    /**
     * All four fields take part here, including changerTag, matching hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DialogsInviteCmd) return false

        if (dialogId != other.dialogId) return false
        if (members != other.members) return false
        if (isAwaitNetwork != other.isAwaitNetwork) return false
        return changerTag == other.changerTag
    }

    override fun hashCode(): Int {
        var result = dialogId.hashCode()
        result = 31 * result + members.hashCode()
        result = 31 * result + isAwaitNetwork.hashCode()
        result = 31 * result + (changerTag?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "DialogsInviteCmd(dialogId=$dialogId, members=$members, isAwaitNetwork=$isAwaitNetwork, changerTag=$changerTag)"
    }

    override fun execute(env: EngineApi): DialogsInviteResult {
        // This check runs before the empty-members shortcut, so a non-chat id fails even when
        // there are no members.
        if (PeerIdUtils.peerTypeOf(dialogId) != PeerType.CHAT) {
            throw ImEngineException("Specified dialogId=$dialogId is not a chat")
        }

        // (1) Добавляем пользователей с помощью api методов
        // (1.1) Сперва - если вернулась ошибка с кодом 15,
        //               то запоминаем пользователя чтобы потом отдать в результат
        // (1.2) Остальные ошибки пробрасываем
        // (2) Выполняем запрос GetDialogCmd

        if (members.isEmpty()) return DialogsInviteResult(success = true)

        val cantInviteUsers = inviteUsers(env)
        // Events go only to USER members that were not rejected; members of other types are
        // neither invited nor announced.
        env.dispatchAll(this, members.filter { it.hasType(MemberType.USER) && it !in cantInviteUsers }
                .map { MemberAddedEvent(changerTag, dialogId, it) })

        // надо обновить чат
        val byIdCmd = GetDialogCmd(DialogsLoadParams(dialogId, Source.NETWORK, isAwaitNetwork, changerTag))
        // Blocks until the chat has been reloaded from the network, passing isAwaitNetwork and
        // changerTag through DialogsLoadParams.
        env.executeBlocking(this, byIdCmd)

        // success is true even when some users were rejected; callers see those users only through
        // error.
        val error = if (cantInviteUsers.isNotEmpty()) ChatInvitationException(cantInviteUsers) else null

        return DialogsInviteResult(success = true, error = error)
    }

    /**
     * Sends one AddChatUserApiCmd per USER member, in list order, using the raw chat id derived
     * from dialogId.
     */
    private fun inviteUsers(env: EngineApi): List<Member> {
        val usersWithoutPermission = ArrayList<Member>()
        val chatId = PeerIdUtils.toRawId(dialogId)

        val users = members
            .filter { it.hasType(MemberType.USER) }

        for (user in users) {
            val addUserCmd = AddChatUserApiCmd(chatId, user.id, isAwaitNetwork)
            try {
                addUserCmd.execute(env.apiConfig)
            } catch (e: VKApiExecutionException) {
                // Code 15 records the user and moves on to the next one. Any other API error is
                // rethrown and stops the loop, so execute dispatches no events and skips the
                // reload.
                if (e.code == 15) {
                    usersWithoutPermission.add(user)
                } else {
                    throw e
                }
            }
        }
        return usersWithoutPermission
    }

}
