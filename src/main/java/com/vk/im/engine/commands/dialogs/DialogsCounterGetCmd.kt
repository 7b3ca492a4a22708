package com.vk.im.engine.commands.dialogs

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.models.EntityValue
import com.vk.im.engine.models.Source

/**
 * The number of dialogs with unread messages, as the storage last heard it from the server
 * (dialogs list and long poll); missed while it never did.
 */
class DialogsCounterGetCmd(private val source: Source) : BaseCommand<EntityValue<Int>>() {

    override fun execute(env: EngineApi): EntityValue<Int> {
        val count = env.storage.keyValueDelegate.getInt(KEY)
        return EntityValue(count, count == null, false)
    }

    companion object {
        /** The key the count is kept under in the key-value storage. */
        const val KEY = "dialogs_unread_count"
    }
}
