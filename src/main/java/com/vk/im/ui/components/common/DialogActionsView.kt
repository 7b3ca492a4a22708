package com.vk.im.ui.components.common

/**
 * Shows a DialogAction list with a listener that takes actions, and sets or reports its
 * visibility.
 */
interface DialogActionsView {
    fun showActions(actions: List<DialogAction>, listener: (DialogAction) -> Unit)
    fun setActionsVisible(visible: Boolean)
    fun isActionsVisible(): Boolean
}
