package com.vk.im.engine.commands.dialogs

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.internal.api_commands.messages.ConversationBarHideCommand

/** Hides the conversation bar of [dialogId] on the server and in the stored dialog, which is posted again. */
class HideBarCmd(
    private val dialogId: Int,
    private val isAwaitNetwork: Boolean,
    private val changerTag: Any?
) : BaseCommand<Boolean>() {

    override fun execute(env: EngineApi): Boolean {
        ConversationBarHideCommand(dialogId, isAwaitNetwork).execute(env.apiConfig)
        val entries = env.storage.dialogsDelegate.entryDelegate
        entries.getDialog(dialogId)?.let { entries.put(listOf(it.copy(bar = null))) }
        env.cacheDispatcher.dispatchDialog(changerTag ?: this, dialogId)
        return true
    }
}
