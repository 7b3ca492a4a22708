/*
 * Declares the callbacks the pinned message panel fires for content, hide and retry clicks, detach
 * changes and popup dismissal.
 */
package com.vk.im.ui.components.viewcontrollers.dialog_pinned_msg

internal interface PinnedMsgListener {
    fun onContentClick()
    fun onHideClick()
    fun onDetachChanged(enabled: Boolean)
    fun onPopupDismiss()

    fun onRetryClick()
}
