/*
 * Loads a dialog for first display: it reads the cache first and goes to Source.ACTUAL only when
 * the cached result marks the dialog as missed. Both passes use MsgHistoryExtGetCmd with the same
 * dialogId and payload and block under this command.
 */
package com.vk.im.ui.components.dialog_pinned_msg.commands

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.commands.dialogs.DialogsLoadParams
import com.vk.im.engine.commands.dialogs.MsgHistoryExtGetCmd
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.DialogsExt

/**
 * Задача на получение данных
 */
internal class LoadInitCmd(private val dialogId: Int,
                           private val extra: Any) : BaseCommand<DialogsExt>() {


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LoadInitCmd) return false

        if (dialogId != other.dialogId) return false
        if (extra != other.extra) return false

        return true
    }

    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + dialogId
        result = 31 * result + extra.hashCode()
        return result
    }

    override fun toString(): String {
        return "LoadInitCmd(dialogId=$dialogId)"
    }

    override fun execute(env: EngineApi): DialogsExt {
        var result = env.executeBlocking(this, MsgHistoryExtGetCmd(DialogsLoadParams(dialogId, Source.CACHE, false, payload = extra)))
        // A cache hit returns at once, so the second, blocking API request runs only on a cache
        // miss.
        if (!result.dialogs.isMissed(dialogId)) {
            return result
        }
        // This fallback uses the same source and flag as LoadAllByActualCmd; its result is
        // returned as is, even if the dialog is still missed.
        result = env.executeBlocking(this, MsgHistoryExtGetCmd(DialogsLoadParams(dialogId, Source.ACTUAL, true, payload = extra)))
        return result
    }
}
