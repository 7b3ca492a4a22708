/*
 * Defines an engine command that loads one dialog from the actual source, together with the
 * delete-for-all flag, and returns both in a Response. execute runs two blocking sub-commands
 * through the engine it is given, the dialog first and then the flag, and packs their results. Its
 * return type is Any, so callers must cast it.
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

class LoadAllByActualCmd(private val dialogId: Int, private val payload: Any?) : BaseCommand<Any>() {

    /**
     * Equality looks only at dialogId, so two commands for the same dialog with different payloads
     * are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LoadAllByActualCmd) return false
        if (dialogId != other.dialogId) return false
        return true
    }

    override fun hashCode(): Int {
        var result = 0
        // The hash reduces to dialogId itself: dialogId 5 gives 31*0+5 = 5.
        result = 31 * result + dialogId
        return result
    }

    override fun toString(): String {
        return "LoadAllByActualCmd(dialogId=$dialogId)"
    }

    override fun execute(env: EngineApi): Any {
        val dialogsParams = DialogsLoadParams(dialogId, Source.ACTUAL, true, payload)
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
            // Folds the flag in as 1 or 0, so a dialogs hash of 10 with the flag set gives 311.
            result = 31 * result + if (deleteForAllFlag) 1 else 0
            return result
        }

        override fun toString(): String {
            return "Response(dialogs=$dialogs, deleteForAllFlag=$deleteForAllFlag)"
        }
    }
}
