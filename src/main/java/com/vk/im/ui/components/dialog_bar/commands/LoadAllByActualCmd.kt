/*
 * Loads a single dialog by id from Source.ACTUAL by building DialogsLoadParams and running
 * GetDialogCmd through the engine, returning its map unchanged. equals and hashCode both use
 * dialogId and payload.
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
 * Команда для получения диалога по id из актуального источника
 */
class LoadAllByActualCmd(
        private val dialogId: Int,
        private val payload: Any
) : BaseCommand<EntityIntMap<Dialog>>() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LoadAllByActualCmd) return false
        if (dialogId != other.dialogId) return false
        if (payload != other.payload) return false
        return true
    }

    /**
     * Starting from 0 makes the result 31 * dialogId + payload's hash. For dialogId 5 and a
     * payload hash of 7 that is 162, and any two commands equal under equals get the same value.
     */
    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + dialogId
        result = 31 * result + payload.hashCode()
        return result
    }

    override fun toString(): String {
        return "LoadAllByActualCmd(dialogId=${dialogId})"
    }

    @Throws(Exception::class)
    override fun execute(env: EngineApi): EntityIntMap<Dialog> {
        val params = DialogsLoadParams(dialogId, Source.ACTUAL, true, payload)
        return env.executeBlocking(this, GetDialogCmd(params))
    }
}
