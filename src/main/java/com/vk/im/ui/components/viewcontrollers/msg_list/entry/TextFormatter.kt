/*
 * Turns message text into the CharSequence stored as an entry body.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.entry

interface TextFormatter {
    fun format(text: CharSequence): CharSequence
}
