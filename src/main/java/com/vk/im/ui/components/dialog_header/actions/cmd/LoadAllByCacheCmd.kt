/*
 * Defines an engine command that reads one dialog from the cache source, with no payload, plus the
 * delete-for-all flag, and returns both in a Response. execute issues the two blocking
 * sub-commands one after the other through the given engine, and the caller must cast its Any
 * result.
 */
package com.vk.im.ui.components.dialog_header.actions.cmd

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.commands.dialogs.DialogsLoadParams
import com.vk.im.engine.commands.dialogs.GetDeleteForAllFlagCmd
import com.vk.im.engine.commands.dialogs.GetDialogCmd
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.Dialog

class LoadAllByCacheCmd(private val dialogId: Int) : BaseCommand<Any>() {

    /**
     * Equality and hashing use dialogId alone, so every instance for the same dialog is
     * interchangeable, and the hash equals dialogId.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LoadAllByCacheCmd) return false
        if (dialogId != other.dialogId) return false
        return true
    }

    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + dialogId
        return result
    }

    override fun toString(): String {
        return "LoadAllByCacheCmd(dialogId=$dialogId)"
    }

    override fun execute(env: EngineApi): Any {
        // Here the third argument is false and the payload is null, while the actual-source
        // command passes true and its payload.
        val dialogsParams = DialogsLoadParams(dialogId, Source.CACHE, false, null)
        // The cast throws ClassCastException if the engine returns anything other than an
        // EntityIntMap.
        val dialogs = env.executeBlocking(this, GetDialogCmd(dialogsParams)) as EntityIntMap<Dialog>

        val flag = env.executeBlocking(this, GetDeleteForAllFlagCmd()) as Boolean

        return Response(dialogs, flag)
    }

    class Response(val dialogs: EntityIntMap<Dialog>, val deleteForAllFlag: Boolean) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Response) return false
            if (dialogs != other.dialogs) return false
            if (deleteForAllFlag != other.deleteForAllFlag) return false
            return true
        }

        override fun hashCode(): Int {
            var result = dialogs.hashCode()
            result = 31 * result + if (deleteForAllFlag) 1 else 0
            return result
        }

        override fun toString(): String {
            return "Response(dialogs=$dialogs, deleteForAllFlag=$deleteForAllFlag)"
        }
    }
}
