/*
 * Mutable holder of everything the header shows: the target dialogId, the loaded dialogs and
 * profiles, typing members and display flags.
 */
package com.vk.im.ui.components.dialog_header.info

import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.SyncState
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.ui.components.common.DialogActionsView
import com.vk.im.ui.components.common.DialogHeaderMode

class DialogInfoState
{
    var loading = false

    var dialogId = 0

    var syncState = SyncState.DISCONNECTED

    var dialogs = EntityIntMap<Dialog>()

    var members = ProfilesInfo()

    var typing:MutableList<Member> = ArrayList()

    var showTyping = false

    var showBanner = false

    var visible = true

    var canWrite = false

    var initialized = false

    var listener:DialogActionsView? = null

    var headerMode = DialogHeaderMode.INFO

    fun hasDialog():Boolean
    {
        // A dialogId of 0 means no dialog is selected.
        return dialogId!=0
    }

    fun getDialog():Dialog?
    {
        return dialogs.getValue(dialogId)
    }

    fun shouldShowInfo():Boolean
    {
        // True when the dialog's map entry is missed or expired, or the profiles report needsSync;
        // false only when all three checks pass.
        return dialogs.isMissed(dialogId)
               || dialogs.isExpired(dialogId)
               || members.needsSync()
    }

}
