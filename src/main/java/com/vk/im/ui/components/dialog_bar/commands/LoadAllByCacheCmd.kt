/*
 * Follows the same flow as the actual-source command but asks for Source.CACHE and passes false as
 * the third parameter. dialogId and payload again drive equality and hashing.
 */
package com.vk.im.ui.components.dialog_bar.commands

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.commands.dialogs.DialogsLoadParams
import com.vk.im.engine.commands.dialogs.GetDialogCmd
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.Dialog

/**
 * Команда для получения диалога по id (из кэша)
 *
 */
class LoadAllByCacheCmd(
        private val dialogId: Int,
        private val payload: Any
) : BaseCommand<EntityIntMap<Dialog>>() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LoadAllByCacheCmd) return false
        if (dialogId != other.dialogId) return false
        if (payload != other.payload) return false
        return true
    }

    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + dialogId
        result = 31 * result + payload.hashCode()
        return result
    }

    /**
     * payload is left out of this text, so two commands that differ only by payload print the same
     * while equals still tells them apart.
     */
    override fun toString(): String {
        return "LoadAllByCacheCmd(dialogId=${dialogId})"
    }

    @Throws(Exception::class)
    override fun execute(env: EngineApi): EntityIntMap<Dialog> {
        // The map from GetDialogCmd is returned as is. No other source is tried here, so a dialog
        // missing from the cache stays missing in the result.
        val params = DialogsLoadParams(dialogId, Source.CACHE, false, payload)
        return env.executeBlocking(this, GetDialogCmd(params))
    }

}
