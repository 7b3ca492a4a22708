/*
 * Engine command that loads the dialog and its profiles from the ACTUAL source, then the dialog's
 * members, all in one blocking run.
 */
package com.vk.im.ui.components.dialog_header.info.load

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.commands.members.MembersGetByDialogIdCmd
import com.vk.im.engine.commands.dialogs.DialogsLoadParams
import com.vk.im.engine.commands.dialogs.MsgHistoryExtGetCmd
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.Dialog

internal data class LoadAllByActualCmd(
    val dialogId:Int,
    private val changerTag:Any
):BaseCommand<LoadAllByActualCmd.Result>()
{
    data class Result(
        val dialogs:EntityIntMap<Dialog>,
        val members:ProfilesInfo,
        val typing:List<Member>
    )

    override fun execute(env:EngineApi):Result
    {
        val getParams = DialogsLoadParams(dialogId, Source.ACTUAL, true, changerTag)
        // The two calls block in sequence with this command as parent, so the members query starts
        // only after history returns, and an exception from either leaves execute.
        val result = env.executeBlocking(this, MsgHistoryExtGetCmd(getParams))

        // Участники чата
        val typing = env.executeBlocking(this, MembersGetByDialogIdCmd(dialogId))

        // The members list is returned in the typing slot of Result.
        return Result(result.dialogs, result.info, typing)
    }
}
