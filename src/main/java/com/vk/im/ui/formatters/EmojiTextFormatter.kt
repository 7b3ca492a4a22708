/*
 * Passes text to the shared emoji manager so emoji get replaced, and turns null into empty text.
 */
package com.vk.im.ui.formatters

import android.content.Context
import android.support.annotation.UiThread
import com.vk.emoji.EmojiManager

@UiThread
class EmojiTextFormatter(context: Context) {
    private val emoji = EmojiManager.getInstance(context)

    fun replaceEmoji(sequence: CharSequence?): CharSequence {
        if (sequence == null) return ""
        return emoji.replaceEmoji(sequence)
    }
}
