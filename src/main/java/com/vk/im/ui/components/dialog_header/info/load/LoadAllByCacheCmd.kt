/*
 * Engine command that reads the dialog and its profiles only from the CACHE source, then loads the
 * dialog's members, returning both in one Result.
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

internal data class LoadAllByCacheCmd(
    val dialogId:Int,
    private val changerTag:Any
):BaseCommand<LoadAllByCacheCmd.Result>()
{
    data class Result(
        val dialogs:EntityIntMap<Dialog>,
        val members:ProfilesInfo,
        val typing:List<Member>
    )

    override fun execute(env:EngineApi):Result
    {
        // Кеш
        val cacheParams = DialogsLoadParams(dialogId, Source.CACHE, false, changerTag)
        // Marks in the cached result are not checked here, so a marked cache result is returned
        // without an ACTUAL reload.
        val result = env.executeBlocking(this, MsgHistoryExtGetCmd(cacheParams))

        // Участники чата
        val typing = env.executeBlocking(this, MembersGetByDialogIdCmd(dialogId))

        // Same fields as the other load commands' results, but a separate nested type, so results
        // are not interchangeable across commands.
        return Result(result.dialogs, result.info, typing)
    }
}
