/*
 * Engine command that loads one dialog and its member list. Each is read first from cache and
 * reloaded from Source.ACTUAL when the cached copy fails the same keep rule. Both results are
 * returned together with a merged profile set.
 */
package com.vk.im.ui.components.chat_settings

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.commands.dialogs.DialogsLoadParams
import com.vk.im.engine.commands.dialogs.GetMembersExtCmd
import com.vk.im.engine.commands.dialogs.MsgHistoryExtGetCmd
import com.vk.im.engine.exceptions.ImEngineException
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.dialogs.DialogMembersList
import com.vk.im.engine.models.dialogs.DialogMembersListExt
import com.vk.im.engine.models.dialogs.DialogsExt

/**
 * Загружает полную информацию о диалоге
 */
data class LoadFullCmd(
        private val dialogId: Int,
        private var isAllowExpiredInfo: Boolean,
        private val changerTag: Any
) : BaseCommand<Any>() {

    override fun execute(env: EngineApi): Any {
        // load dialog
        var dialogs = loadDialogState(env, Source.CACHE)
        val dialogsStale = dialogs.dialogs.hasExpired()
        val dialogsInfoUpToDate = !dialogs.info.needsSync()
        // The cached dialogs are kept only when they are not expired, their info needs sync, and
        // either the info reports nothing missed or isAllowExpiredInfo is set; every other case
        // reloads from Source.ACTUAL.
        val dialogsUseExpiredInfo = !dialogsInfoUpToDate && (!dialogs.info.hasMissed() || isAllowExpiredInfo)

        if (dialogsStale || !dialogsUseExpiredInfo) {
            dialogs = loadDialogState(env, Source.ACTUAL)
        }

        // If the dialog id is absent from the final result, the command fails with
        // ImEngineException.
        val dialog = dialogs.dialogs.getValue(dialogId) ?: throw ImEngineException("Dialog with id=$dialogId is not found")
        val dialogsInfo = dialogs.info

        // load members
        var chatSettingsExt = loadChatSettings(env, Source.CACHE)
        val chatSettingsStale = chatSettingsExt.list.isStale()
        val chatSettingsInfoUpToDate = !chatSettingsExt.info.needsSync()
        // This uses the same keep-or-reload rule as the dialog above, but staleness is judged by
        // list.isStale().
        val chatSettingsUseExpiredInfo = !chatSettingsInfoUpToDate && (!chatSettingsExt.info.hasMissed() || isAllowExpiredInfo)

        if (chatSettingsStale || !chatSettingsUseExpiredInfo) {
            chatSettingsExt = loadChatSettings(env, Source.ACTUAL)
        }

        // value!! here and chatSettings!! below throw NullPointerException when the members list
        // or the dialog's chat settings are null.
        val membersList = chatSettingsExt.list.value!!
        val membersInfo = chatSettingsExt.info

        // merge profiles of dialog and members
        val profiles = dialogsInfo.merge(membersInfo)
        val settings = dialog.chatSettings!!
        // sortByMember is called on the list itself with the owner, so any reordering shows in the
        // returned Result.
        membersList.sortByMember(settings.owner)
        return Result(dialog, membersList, profiles)
    }

    private fun loadDialogState(env: EngineApi, source: Source): DialogsExt {
        // Both sub-commands run synchronously inside this command through executeBlocking and
        // carry the same changerTag.
        val cmd = DialogsLoadParams(dialogId, source, true, changerTag)
        return env.executeBlocking(this, MsgHistoryExtGetCmd(cmd)) as DialogsExt
    }

    private fun loadChatSettings(env: EngineApi, source: Source): DialogMembersListExt {
        return env.executeBlocking(this, GetMembersExtCmd(dialogId, source, true, changerTag)) as DialogMembersListExt
    }

    data class Result(val dialog: Dialog, val membersList: DialogMembersList, val membersInfo: ProfilesInfo)
}
