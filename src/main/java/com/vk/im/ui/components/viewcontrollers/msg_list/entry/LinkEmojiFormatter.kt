/*
 * Formats text in two passes: LinkFormatter runs first, and its output goes to
 * EmojiManager.replaceEmoji, built from the application context in AppContextHolder.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.entry

import com.vk.core.util.AppContextHolder
import com.vk.emoji.EmojiManager
import com.vk.im.ui.formatters.linkparser.LinkFormatter

class LinkEmojiFormatter : TextFormatter {
    private val linkParser = LinkFormatter()
    private val emojiReplacer = EmojiManager.getInstance(AppContextHolder.appContext)

    override fun format(text: CharSequence): CharSequence = emojiReplacer.replaceEmoji(linkParser.format(text))
}
