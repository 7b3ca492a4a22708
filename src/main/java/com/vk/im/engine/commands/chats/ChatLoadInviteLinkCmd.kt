/*
 * Loads a chat's dialog and its invite link together and returns them as one ChatInviteLink.
 * execute first gets the dialog through the engine from the actual source, then asks the API for
 * the link, passing invalidate along. equals, hashCode and toString cover dialogId, invalidate,
 * the fixed network flag and changerTag, so the awaitNetwork argument never changes a command's
 * identity.
 */
package com.vk.im.engine.commands.chats

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.commands.dialogs.DialogsLoadParams
import com.vk.im.engine.commands.dialogs.GetDialogCmd
import com.vk.im.engine.internal.WorkerTags
import com.vk.im.engine.internal.api_commands.messages.GetInviteLinkCmd
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.chats.ChatInviteLink
import com.vk.im.engine.models.dialogs.Dialog

/**
 * Команда для загрузки ссылки на приглашение в чат.
 */
class ChatLoadInviteLinkCmd(
        private val dialogId: Int,
        private val invalidate: Boolean,
        @Suppress("UNUSED_PARAMETER") awaitNetwork: Boolean,
        private val changerTag: Any?
) : BaseCommand<ChatInviteLink>() {

    // The network is always awaited, whatever value the caller passes
    private val isAwaitNetwork: Boolean = true

    override val name: String
        get() = WorkerTags.chatInviteTag()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ChatLoadInviteLinkCmd) return false
        if (dialogId != other.dialogId) return false
        if (invalidate != other.invalidate) return false
        // isAwaitNetwork is true on every instance, so this check never fails.
        if (isAwaitNetwork != other.isAwaitNetwork) return false
        return changerTag == other.changerTag
    }

    override fun hashCode(): Int {
        var result = dialogId
        result = 31 * result + invalidate.hashCode()
        result = 31 * result + isAwaitNetwork.hashCode()
        result = 31 * result + (changerTag?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ChatLoadInviteLinkCmd(dialogId=$dialogId, invalidate=$invalidate, isAwaitNetwork=$isAwaitNetwork, changerTag=$changerTag)"
    }

    override fun execute(env: EngineApi): ChatInviteLink {
        // The result is looked up by dialogId, and the !! throws if no dialog comes back for it,
        // which ends the command before any link request is made.
        val dialog: Dialog = env.executeBlocking(this, GetDialogCmd(DialogsLoadParams(dialogId, Source.ACTUAL, isAwaitNetwork, changerTag))).getValue(dialogId)!!
        // The link request runs directly against the API config rather than through
        // executeBlocking, with invalidate passed through unchanged.
        val link: String = GetInviteLinkCmd(dialogId, invalidate, isAwaitNetwork).execute(env.getApiConfig())
        return ChatInviteLink(dialog, link)
    }
}
