/*
 * Engine command for the header's first load. It reads the dialog from cache and goes to the
 * ACTUAL source only when the cached entries carry marks. It then loads the dialog's members.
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

internal data class LoadInitCmd(
    val dialogId:Int,
    private val changerTag:Any
):BaseCommand<LoadInitCmd.Result>()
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
        var result = env.executeBlocking(this, MsgHistoryExtGetCmd(cacheParams))

        // Если в кеше есть пометки, идем в актуал
        if(result.dialogs.hasMarks())
        {
            val getParams = DialogsLoadParams(dialogId, Source.ACTUAL, true, changerTag)
            // The ACTUAL result replaces the cached one entirely, dialogs and profiles alike, so
            // nothing from the cache read survives.
            result = env.executeBlocking(this, MsgHistoryExtGetCmd(getParams))
        }

        // Участники чата
        val typing = env.executeBlocking(this, MembersGetByDialogIdCmd(dialogId))

        // Members are loaded after either path, so a cache-only run still costs one members query.
        return Result(result.dialogs, result.info, typing)
    }
}
