/*
 * Loads one dialog's data from the CACHE source only, without waiting for the network, and returns
 * the dialogs map and profiles info. Apart from the source and await flag, it is the same query as
 * the actual-source load.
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
import com.vk.im.ui.components.pinned_msg.content.ContentLogs

internal data class LoadAllByCacheCmd(
    private val dialogId: Int
) : BaseCommand<LoadAllByCacheCmd.Response>() {

    override fun execute(env: EngineApi): Response {
        val params = DialogsLoadParams(
            dialogId = dialogId,
            source = Source.CACHE,
            awaitNetwork = false,
            payload = ContentLogs.tag
        )
        val cmd = MsgHistoryExtGetCmd(params)
        // The call blocks until the cached DialogsExt is returned; its extra fields are dropped
        // when the Response is built.
        val exts = env.executeBlocking(this, cmd)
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
