package com.vk.im.ui.components.viewcontrollers.dialog_actions_delegate.popup

import android.content.Context
import android.widget.PopupWindow

/**
 * The window of the dialog actions popup. It takes focus and a touch outside closes it, so the
 * popup's dismiss listener sees the user leaving the list as well as its own dismiss().
 */
class ActionsPopupWindow(context: Context) : PopupWindow(context) {

    init {
        isFocusable = true
        isOutsideTouchable = true
    }
}
