package com.vk.im.engine.commands.dialogs

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.internal.api_commands.messages.ConversationBarCallbackCommand
import com.vk.im.engine.models.Source

/**
 * Sends the callback of a conversation bar button of [dialogId] to the server, then loads the dialog again
 * (stored and posted) so that the bar the server now gives shows.
 */
class InvokeCallbackCmd(
    private val dialogId: Int,
    private val callback: String,
    private val isAwaitNetwork: Boolean,
    private val changerTag: Any?
) : BaseCommand<Boolean>() {

    override fun execute(env: EngineApi): Boolean {
        ConversationBarCallbackCommand(dialogId, callback, isAwaitNetwork).execute(env.apiConfig)
        env.executeBlocking(this, GetDialogCmd(DialogsLoadParams(dialogId, Source.NETWORK, isAwaitNetwork, changerTag)))
        return true
    }
}
