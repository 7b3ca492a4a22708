/*
 * Shows or hides a chat's already pinned message by changing only the local storage entry, then
 * dispatches a dialog change; no API request is sent. It returns false for a non-chat peer, for a
 * dialog missing from storage or for one with no pinned message, and true after the flag is
 * written.
 */
package com.vk.im.engine.commands.dialogs

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.internal.IdValidator
import com.vk.im.engine.internal.api_commands.Preconditions
import com.vk.im.engine.utils.DialogPolicy

/**
 * Command to change visibility of the pinned message in dialog
 */
class PinnedMsgChangeVisibilityCmd(
        private val dialogId: Int,
        private val isVisible: Boolean,
        private val changerTag: Any?
) : BaseCommand<Boolean>() {

    init {
        // Invalid dialog ids are rejected when the command is constructed.
        Preconditions.requireValue(::dialogId.name, dialogId, IdValidator.isValidDialogId(dialogId))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PinnedMsgChangeVisibilityCmd) return false

        if (dialogId != other.dialogId) return false
        if (isVisible != other.isVisible) return false
        if (changerTag != other.changerTag) return false

        return true
    }

    override fun hashCode(): Int {
        var result = dialogId
        result = 31 * result + isVisible.hashCode()
        result = 31 * result + (changerTag?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "DialogsPinnedMsgChangeVisibilityCmd(dialogId=$dialogId, isVisible=$isVisible, changerTag=$changerTag)"
    }

    override fun execute(env: EngineApi): Boolean {
        if (!DialogPolicy.isChatPeer(dialogId)) return false

        // Update storage cache
        val entry = env.storage.dialogsDelegate.entryDelegate
        // The safe call makes a dialog absent from storage return false, the same as one without a
        // pinned message.
        if (entry.getDialog(dialogId)?.pinnedMsg == null) return false
        entry.setPinnedMsgVisible(dialogId, isVisible)

        // Notify about it
        env.cacheDispatcher.dispatchDialog(changerTag ?: this, dialogId)
        return true
    }
}
