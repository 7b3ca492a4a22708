/*
 * Defines the first-load engine command. It reads the dialog and the delete-for-all flag from the
 * cache. Only when the cached map reports the dialog as missed does it repeat both reads against
 * the actual source. The Response, typed as Any, holds whichever pair was used, so a cache hit
 * costs two blocking calls and a miss costs four.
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

class LoadInitCmd(private val dialogId: Int, private val payload: Any) : BaseCommand<Any>() {

    /**
     * Unlike the other load commands, equality and hash include the non-null payload, so commands
     * that differ only in payload are distinct, although toString still prints only dialogId.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LoadInitCmd) return false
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

    override fun toString(): String {
        return "LoadInitCmd(dialogId=$dialogId)"
    }

    override fun execute(env: EngineApi): Any {
        val dialogsParams = DialogsLoadParams(dialogId, Source.CACHE, false, payload)
        val dialogsCache = env.executeBlocking(this, GetDialogCmd(dialogsParams)) as EntityIntMap<Dialog>
        val flagCache = loadDeleteForAllFlag(env)
        val responseCache = Response(dialogsCache, flagCache)
        // Example: if dialogId 7 is absent from the cache, the cached flag is discarded and the
        // actual dialog map is returned with a freshly read flag.
        return if (responseCache.dialogs.isMissed(dialogId)) {
            // The actual read passes true as the third argument, matching the actual-source
            // parameters in LoadAllByActualCmd.
            val dialogsParamsActual = DialogsLoadParams(dialogId, Source.ACTUAL, true, payload)
            val dialogsActual = env.executeBlocking(this, GetDialogCmd(dialogsParamsActual)) as EntityIntMap<Dialog>
            val flagActual = loadDeleteForAllFlag(env)
            Response(dialogsActual, flagActual)
        } else {
            responseCache
        }
    }

    private fun loadDeleteForAllFlag(env: EngineApi): Boolean {
        return env.executeBlocking(this, GetDeleteForAllFlagCmd()) as Boolean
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
