/*
 * Loads one dialog's data from the ACTUAL source, waiting for the network, and returns only the
 * dialogs map and the profiles info. The query is tagged with ContentLogs.tag.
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

internal data class LoadAllByActualCmd(
    private val dialogId: Int
) : BaseCommand<LoadAllByActualCmd.Response>() {

    override fun execute(env: EngineApi): Response {
        val params = DialogsLoadParams(
            dialogId = dialogId,
            source = Source.ACTUAL,
            awaitNetwork = true,
            payload = ContentLogs.tag
        )
        val cmd = MsgHistoryExtGetCmd(params)
        // executeBlocking runs the history query together with this command and waits for its
        // DialogsExt, so execute returns only after the fetch finishes.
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
