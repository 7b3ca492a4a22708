package com.vk.im.engine.commands.dialogs

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.event.OnDialogsDeleteForAllFlagUpdateEvent

/**
 * Stores whether messages are deleted for all members (the choice the delete dialog offers next time)
 * and tells the open screens; [useId] tags the event.
 */
class DialogFlagCmd(private val flag: Boolean, private val useId: Any?) : BaseCommand<Boolean>() {

    override fun execute(env: EngineApi): Boolean {
        env.storage.keyValueDelegate.putBoolean(GetDeleteForAllFlagCmd.KEY, flag)
        env.dispatch(this, OnDialogsDeleteForAllFlagUpdateEvent(useId, flag))
        return flag
    }
}
