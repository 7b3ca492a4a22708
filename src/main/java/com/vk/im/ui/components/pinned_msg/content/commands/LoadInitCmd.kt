/*
 * Produces the first data for the pinned message view. It tries the cache first and makes a
 * network-backed ACTUAL query only when the cache lacks the dialog. Either way, the result holds
 * only the dialogs map and profiles info taken from a single query.
 */
package com.vk.im.ui.components.pinned_msg.content.commands

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.commands.dialogs.DialogsLoadParams
import com.vk.im.engine.commands.dialogs.MsgHistoryExtGetCmd
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.dialogs.DialogsExt
import com.vk.im.ui.components.pinned_msg.content.ContentLogs

internal data class LoadInitCmd(
    private val dialogId: Int
) : BaseCommand<LoadInitCmd.Response>() {

    override fun execute(env: EngineApi): Response {
        var exts: DialogsExt
        val cachedParams = DialogsLoadParams(
            dialogId = dialogId,
            source = Source.CACHE,
            awaitNetwork = false,
            payload = ContentLogs.tag
        )
        val msgCmd = MsgHistoryExtGetCmd(cachedParams)
        val cachedExts = env.executeBlocking(this, msgCmd)
        // The cached result is the default answer and is kept when the dialog is present, so no
        // network wait happens in that case.
        exts = cachedExts
        // For example, if dialog 5 is not in the cached map, isMissed(5) is true. The ACTUAL query
        // then runs and its result replaces the cached one completely; the two results are not
        // merged.
        if (cachedExts.dialogs.isMissed(dialogId)) {
            // Диалога нет в кеше - загружаем актуальные данные
            val actualParams = DialogsLoadParams(
                dialogId = dialogId,
                source = Source.ACTUAL,
                awaitNetwork = true,
                payload = ContentLogs.tag
            )
            val actualMsgCmd = MsgHistoryExtGetCmd(actualParams)
            val actualExts = env.executeBlocking(this, actualMsgCmd)
            exts = actualExts
        }
        return Response(
            dialogs = exts.dialogs,
            members = exts.info
        )
    }

    data class Response(
        val dialogs: EntityIntMap<Dialog>,
        val members: ProfilesInfo
    )
}
