/*
 * Pins a stored message in a chat. execute checks that the dialog is a chat and that the message
 * is a user message with a positive server id, sends PinMessageCmd, writes the pin into storage
 * through PinnedMessages and dispatches a dialog change. Any failed check returns false before the
 * network or storage is touched. The storage update runs only after the API call returns, so an
 * exception from that call leaves the cache unchanged.
 */
package com.vk.im.engine.commands.dialogs

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.internal.IdValidator
import com.vk.im.engine.internal.api_commands.Preconditions
import com.vk.im.engine.internal.api_commands.messages.PinMessageCmd
import com.vk.im.engine.internal.merge.dialogs.PinnedMessages
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.utils.DialogPolicy

/**
 * Command to attach pinned message to dialog
 */
class PinnedMsgAttachCmd(
        private val dialogId: Int,
        private val msgLocalId: Int,
        isAwaitNetwork: Boolean,
        private val changerTag: Any?
) : BaseCommand<Boolean>() {

    /**
     * Kept as a private property so equals, hashCode and toString can read it.
     */
    private val isAwaitNetwork: Boolean = isAwaitNetwork

    init {
        // Invalid dialog or message ids are rejected when the command is constructed, before
        // execute can run.
        Preconditions.requireValue(::dialogId.name, this.dialogId, IdValidator.isValidDialogId(dialogId))
        Preconditions.requireValue(::msgLocalId.name, this.msgLocalId, IdValidator.isValidMsgLocalId(msgLocalId))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PinnedMsgAttachCmd) return false

        if (dialogId != other.dialogId) return false
        if (msgLocalId != other.msgLocalId) return false
        if (isAwaitNetwork != other.isAwaitNetwork) return false
        if (changerTag != other.changerTag) return false

        return true
    }

    override fun hashCode(): Int {
        var result = dialogId
        result = 31 * result + msgLocalId
        result = 31 * result + isAwaitNetwork.hashCode()
        result = 31 * result + (changerTag?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "DialogsPinnedMsgAttachCmd(dialogId=$dialogId, msgLocalId=$msgLocalId, isAwaitNetwork=$isAwaitNetwork, changerTag=$changerTag)"
    }

    override fun execute(env: EngineApi): Boolean {
        if (!DialogPolicy.isChatPeer(dialogId)) return false

        val msg = env.storage.messagesDelegate.entryDelegate.getByLocalId(msgLocalId)
        // The pin request needs the server id, so a message that is not a MsgFromUser or whose
        // vkId is 0 or negative ends the command with false.
        if (!(msg is MsgFromUser && msg.vkId > 0)) return false

        // Make message pinned in VK
        val pinMessageCmd = PinMessageCmd(dialogId, msg.vkId, isAwaitNetwork)
        pinMessageCmd.execute(env.apiConfig)

        // Update storage cache
        PinnedMessages.pin(env, dialogId, msg, true)

        // Notify about it
        env.cacheDispatcher.dispatchDialog(changerTag ?: this, dialogId)
        return true
    }
}
