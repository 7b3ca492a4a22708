/*
 * Receives DialogBarComponent notifications about hiding, replaced or updated bars, and clicked
 * link text.
 */
package com.vk.im.ui.components.dialog_bar

import com.vk.im.engine.models.dialogs.ConversationBar

interface DialogBarListener {
    fun onHideRequested()
    fun onBarChanged(bar: ConversationBar?)
    fun onBarUpdated(bar: ConversationBar?)
    fun onTitleChanged(text: String)
}
