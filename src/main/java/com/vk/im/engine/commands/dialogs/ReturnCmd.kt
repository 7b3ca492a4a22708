/*
 * Adds the current account back to a chat through AddChatUserApiCmd. A non-chat dialog id throws
 * ImEngineException instead of returning false. Storage is not updated and no change is
 * dispatched, and true is returned once the API call completes.
 */
package com.vk.im.engine.commands.dialogs

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.exceptions.ImEngineException
import com.vk.im.engine.internal.api_commands.messages.AddChatUserApiCmd
import com.vk.im.engine.models.PeerType
import com.vk.im.engine.utils.PeerIdUtils

/**
 * Command to add oneself to the chat
 */
class ReturnCmd(
        private val dialogId: Int,
        isAwaitNetwork: Boolean,
        private val changerTag: Any?
) : BaseCommand<Boolean>() {

    /**
     * Kept as a private property so equals, hashCode and toString can read it.
     */
    private val isAwaitNetwork: Boolean = isAwaitNetwork

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReturnCmd) return false

        if (dialogId != other.dialogId) return false
        if (isAwaitNetwork != other.isAwaitNetwork) return false
        if (changerTag != other.changerTag) return false

        return true
    }

    override fun hashCode(): Int {
        var result = dialogId
        result = 31 * result + isAwaitNetwork.hashCode()
        result = 31 * result + (changerTag?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "DialogsReturnCmd(dialogId=$dialogId, isAwaitNetwork=$isAwaitNetwork, changerTag=$changerTag)"
    }

    override fun execute(env: EngineApi): Boolean {
        if (PeerIdUtils.peerTypeOf(dialogId) != PeerType.CHAT) {
            throw ImEngineException("Specified dialogId=$dialogId is not a chat")
        }
        // Convert dialogId to chatId
        val chatId = PeerIdUtils.toRawId(dialogId)
        // env.member.id is the current account's id, so the account adds itself.
        val exec = AddChatUserApiCmd(chatId, env.member.id, isAwaitNetwork)
        exec.execute(env.apiConfig)
        return true
    }
}
