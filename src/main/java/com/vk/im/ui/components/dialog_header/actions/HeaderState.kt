package com.vk.im.ui.components.dialog_header.actions

import android.support.annotation.UiThread
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.messages.Msg

/**
 * Mutable and unsynchronised, so touch it only on the UI thread.
 */
@UiThread
class HeaderState {

    /**
     * Stays 0 until set, and getDialog looks up this key in dialogs.
     */
    var dialogId: Int = 0
    var dialogs: EntityIntMap<Dialog> = EntityIntMap()
    var messages: List<Msg> = emptyList()
    var markedAsRead: Boolean = false
    var deleteForAll: Boolean = false
    var member: Member = Member()
    var replyEnabled: Boolean = true
    var forwardEnabled: Boolean = true
    var deleteEnabled: Boolean = true
    var hasMore: Boolean = false
        // Any assignment stores the assigned value
        set(value) { field = value }
    var spamEnabled: Boolean = false
    // The first load, or a refresh of a dialog whose entry is expired, is running.
    var loadingInit: Boolean = false
    var loadingActual: Boolean = false

    fun getDialog(): Dialog? = dialogs.getValue(dialogId)
}
