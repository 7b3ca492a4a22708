package com.vk.im.engine.commands.dialogs

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.models.EntityValue
import com.vk.im.engine.models.Source

/**
 * After the stored content changed: the dialog with the latest message when it has nothing
 * unread any more (read elsewhere), so its notification can go; empty otherwise.
 */
class CheckCachedDialogsCmd(private val source: Source) : BaseCommand<EntityValue<Int>>() {

    override fun execute(env: EngineApi): EntityValue<Int> {
        val latest = env.storage.dialogsDelegate.entryDelegate.getLatest()
        return if (latest != null && latest.countUnread == 0) EntityValue(latest.id, false, false) else EntityValue()
    }
}
