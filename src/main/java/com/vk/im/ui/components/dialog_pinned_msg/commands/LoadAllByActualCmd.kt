/*
 * Loads one dialog's history and its related entities from Source.ACTUAL, over the API, by running
 * MsgHistoryExtGetCmd and blocking until it returns. Equality and hashing cover both dialogId and
 * extra.
 */
package com.vk.im.ui.components.dialog_pinned_msg.commands

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.commands.dialogs.DialogsLoadParams
import com.vk.im.engine.commands.dialogs.MsgHistoryExtGetCmd
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.DialogsExt

/**
 * Получение диалогов и все связанные сущности по API
 */
internal class LoadAllByActualCmd(private val dialogId: Int,
                                  private val extra: Any) : BaseCommand<DialogsExt>() {


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LoadAllByActualCmd) return false

        if (dialogId != other.dialogId) return false
        // extra is compared with equals, so commands with equal ids but different payloads count
        // as different.
        if (extra != other.extra) return false

        return true
    }

    /**
     * The hash mixes dialogId, then extra, with factor 31: for dialogId 5 the first step gives 5,
     * the second gives 155 plus extra.hashCode().
     */
    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + dialogId
        result = 31 * result + extra.hashCode()
        return result
    }

    override fun toString(): String {
        return "LoadAllByActualCmd(dialogId=$dialogId)"
    }

    override fun execute(env: EngineApi): DialogsExt {
        // Differs from the cache command only in Source.ACTUAL and the true flag; extra is
        // forwarded unchanged as the payload.
        val cmd = MsgHistoryExtGetCmd(DialogsLoadParams(dialogId, Source.ACTUAL, true, payload = extra))
        return env.executeBlocking(this, cmd)
    }

}
