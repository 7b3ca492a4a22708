/*
 * Receives hide, link, callback-button and confirmation events raised by DialogBarVc.
 */
package com.vk.im.ui.components.viewcontrollers.dialog_bar

interface DialogBarCallback {
    fun onHideClick()
    fun onLinkClick(url: String)
    fun onCallbackClick(payload: String)
    fun onClearConfirmed()
    fun onSpamConfirmed()
}
