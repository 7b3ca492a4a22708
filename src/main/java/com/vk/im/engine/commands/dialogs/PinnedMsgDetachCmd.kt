/*
 * Unpins a chat's message: execute sends UnpinMessageCommand, clears the pin in storage by passing
 * null to PinnedMessages.pin, and dispatches a dialog change. It does not check whether a message
 * is pinned at all, and returns false only for a non-chat peer. The storage update follows the API
 * call, so an exception from that call leaves the cache as it was.
 */
package com.vk.im.engine.commands.dialogs

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.internal.IdValidator
import com.vk.im.engine.internal.api_commands.Preconditions
import com.vk.im.engine.internal.api_commands.messages.UnpinMessageCommand
import com.vk.im.engine.internal.merge.dialogs.PinnedMessages
import com.vk.im.engine.utils.DialogPolicy

/**
 * Command to detach pinned message from dialog
 */
class PinnedMsgDetachCmd(
        private val dialogId: Int,
        isAwaitNetwork: Boolean,
        private val changerTag: Any?
) : BaseCommand<Boolean>() {

    /**
     * Kept as a private property so equals, hashCode and toString can read it.
     */
    private val isAwaitNetwork: Boolean = isAwaitNetwork

    init {
        // Invalid dialog ids are rejected when the command is constructed.
        Preconditions.requireValue(::dialogId.name, dialogId, IdValidator.isValidDialogId(dialogId))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PinnedMsgDetachCmd) return false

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
        return "DialogsPinnedMsgDetachCmd(dialogId=$dialogId, isAwaitNetwork=$isAwaitNetwork, changerTag=$changerTag)"
    }

    override fun execute(env: EngineApi): Boolean {
        if (!DialogPolicy.isChatPeer(dialogId)) return false

        // Make message unpinned in VK
        val unpinMessageCmd = UnpinMessageCommand(dialogId, isAwaitNetwork)
        unpinMessageCmd.execute(env.apiConfig)

        // Update storage cache
        PinnedMessages.pin(env, dialogId, null)

        // Notify about it
        env.cacheDispatcher.dispatchDialog(changerTag ?: this, dialogId)
        return true
    }
}
