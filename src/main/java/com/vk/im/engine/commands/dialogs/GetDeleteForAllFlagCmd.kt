package com.vk.im.engine.commands.dialogs

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand

/** Whether messages are deleted for all members, as [DialogFlagCmd] last stored it (no by default). */
class GetDeleteForAllFlagCmd : BaseCommand<Boolean>() {

    override fun execute(env: EngineApi): Boolean =
        env.storage.keyValueDelegate.getBoolean(KEY, false)

    companion object {
        /** The key the flag is kept under in the key-value storage. */
        const val KEY = "delete_for_all"
    }
}
