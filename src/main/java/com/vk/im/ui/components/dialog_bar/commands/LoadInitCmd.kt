/*
 * Gets a dialog cache-first. A CACHE load runs, and only when its result reports dialogId as
 * missed does a second ACTUAL load run, whose map replaces the first. Equality and hashing follow
 * dialogId and payload as in the sibling load commands.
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
 * Комманда получения диалога с указанными peerId
 *
 * [dialogId] id диалога/чата/группы, с которой ведется общение
 */
class LoadInitCmd(
    private val dialogId: Int,
    private val payload: Any
) : BaseCommand<EntityIntMap<Dialog>>() {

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
        return "LoadInitCmd(dialogId=${dialogId})"
    }

    @Throws(Exception::class)
    override fun execute(env: EngineApi): EntityIntMap<Dialog> {
        // Получить диалог в приоритетном порядке - из локального хранилища
        val params = DialogsLoadParams(dialogId, Source.CACHE, false, payload)
        // This is a var because the map may be swapped below. If the cache already holds the
        // dialog, this is the only engine call.
        var dialogs = env.executeBlocking(this, GetDialogCmd(params))
        // Если диалог отсутствует в локальном хранилище, получить его из актуального источника
        if (dialogs.isMissed(dialogId)) {
            val paramsActual = DialogsLoadParams(dialogId, Source.ACTUAL, true, payload)
            // The cached map is discarded rather than merged. The actual result is returned even
            // if it still misses the dialog.
            dialogs = env.executeBlocking(this, GetDialogCmd(paramsActual))
        }
        return dialogs
    }
}
