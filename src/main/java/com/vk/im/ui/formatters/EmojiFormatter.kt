package com.vk.im.ui.formatters

import android.content.Context
import com.vk.emoji.EmojiManager

/**
 * Replaces emoji characters in a text with the app's emoji images.
 */
class EmojiFormatter(context: Context) {
    private val emoji = EmojiManager.getInstance(context)

    fun replaceEmoji(text: CharSequence?): CharSequence = emoji.replaceEmoji(text ?: "")
}
