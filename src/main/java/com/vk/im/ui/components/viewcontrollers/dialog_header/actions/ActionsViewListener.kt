package com.vk.im.ui.components.viewcontrollers.dialog_header.actions

/**
 * What the selection toolbar (HeaderActionsVc) reports: close, the menu actions, the confirmed
 * delete (for all or not) and spam, and a cancelled delete or spam request.
 */
interface ActionsViewListener {
    fun onClose()
    fun onDeleteClick(forAll: Boolean)
    fun onForwardClick()
    fun onReplyClick()
    fun onCopyClick()
    fun onDeleteCancel()
    fun onSpamClick()
    fun onSpamCancel()
}
