/*
 * Contract for turning text and found search tokens into display text.
 */
package com.vk.im.ui.components.dialogs_list.formatters

interface TextFormatter {
    fun format(text: CharSequence?, foundTokens: List<String>): CharSequence

    companion object
}
