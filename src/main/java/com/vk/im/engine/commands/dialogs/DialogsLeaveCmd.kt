/*
 * Makes the current member leave a chat by running DialogsKickCmd for that member and returning
 * its Boolean result. The kick always runs with the network wait flag false.
 */
package com.vk.im.engine.commands.dialogs

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand

class DialogsLeaveCmd(
        private val dialogId: Int,
        isAwaitNetwork: Boolean,
        private val changerTag: Any?
) : BaseCommand<Boolean>() {

    // The constructor flag is ignored; leaving never waits for the network
    private val isAwaitNetwork: Boolean = false

    /**
     * The compared flag is always false, so commands that differ only in the constructor flag
     * compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is DialogsLeaveCmd -> false
            dialogId != other.dialogId -> false
            isAwaitNetwork != other.isAwaitNetwork -> false
            changerTag != other.changerTag -> false
            else -> true
        }
    }

    override fun hashCode(): Int {
        var result = dialogId
        result = 31 * result + isAwaitNetwork.hashCode()
        result = 31 * result + (changerTag?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "DialogsLeaveCmd(dialogId=$dialogId, isAwaitNetwork=$isAwaitNetwork, changerTag=$changerTag)"
    }

    @Throws(Exception::class)
    override fun execute(env: EngineApi): Boolean {
        val self = env.member
        // This blocks until the kick, including its dialog reload, finishes.
        return env.executeBlocking(this, DialogsKickCmd(dialogId, self, isAwaitNetwork, changerTag)) as Boolean
    }
}
