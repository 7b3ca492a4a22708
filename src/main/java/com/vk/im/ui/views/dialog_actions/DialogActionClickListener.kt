/*
 * Interface for receiving the dialog action the user tapped in a list of actions.
 */
package com.vk.im.ui.views.dialog_actions

import com.vk.im.ui.components.common.DialogAction

interface DialogActionClickListener {
    fun onActionClick(action: DialogAction)
}
