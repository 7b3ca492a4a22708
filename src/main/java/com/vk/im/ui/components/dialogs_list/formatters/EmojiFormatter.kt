/*
 * Adapts the emoji manager, obtained once from the application context, to TextFormatter; a null
 * text becomes an empty string and the found tokens are ignored.
 */
package com.vk.im.ui.components.dialogs_list.formatters

import android.annotation.SuppressLint
import com.vk.core.util.AppContextHolder
import com.vk.emoji.EmojiManager

@SuppressLint("StaticFieldLeak")
/**
 * Replaces emoji in the text.
 */
internal object EmojiFormatter : TextFormatter {
    private val emoji = EmojiManager.getInstance(AppContextHolder.appContext)

    override fun format(text: CharSequence?, foundTokens: List<String>): CharSequence {
        return emoji.replaceEmoji(text ?: "")
    }
}
