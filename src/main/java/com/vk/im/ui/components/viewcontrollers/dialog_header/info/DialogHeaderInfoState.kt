/*
 * Holds the UI-thread state of a dialog header, starting from defaults: a visible header, an empty
 * dialog and profiles, a disconnected sync state, no members or actions, and no loading or error.
 */
package com.vk.im.ui.components.viewcontrollers.dialog_header.info

import android.support.annotation.UiThread
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.ui.components.common.DialogAction

@UiThread
class DialogHeaderInfoState {
    var visible: Boolean = true
    var dialog: Dialog = Dialog()
    var profiles: Profiles = Profiles()
    var refreshInfo: RefreshInfo = RefreshInfo.DISCONNECTED
    var members: List<Member> = emptyList()
    var actions: List<DialogAction> = emptyList()
    var loading: Boolean = false
    var error: Boolean = false

    /**
     * Clears only the dialog and profiles; visibility, refreshInfo, members, actions, loading and
     * error keep their values.
     */
    internal fun reset() {
        dialog = Dialog()
        profiles = Profiles()
    }
}
