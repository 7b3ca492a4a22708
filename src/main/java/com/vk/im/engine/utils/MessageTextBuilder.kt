/*
 * Builds one lower-cased string from a collection of message attachments, recursing into forwarded
 * attachments and joining texts with no separator. Each thread gets its own StringBuilder, which
 * is cleared and reused on every call.
 */
package com.vk.im.engine.utils

import com.vk.core.util.ThreadLocalProviders
import com.vk.im.engine.models.messages.MessageAttachments

object MessageTextBuilder {

    fun Collection<MessageAttachments>.toLowerText(): String {
        // Clears whatever an earlier call on this thread left in the shared builder.
        strBuilder.setLength(0)
        appendLowerTexts(strBuilder, this)
        return strBuilder.toString()
    }

    private val strBuilderHolder = ThreadLocalProviders.threadLocalOf { StringBuilder() }

    private val strBuilder: StringBuilder
        get() = strBuilderHolder.get()

    // Appends the lower-cased text of each item, then of its forwards, depth first
    private fun appendLowerTexts(builder: StringBuilder, collection: Collection<MessageAttachments>) {
        for (item in collection) {
            val text = item.text
            val lowerText = text.toLowerCase()
            builder.append(lowerText)
            appendLowerTexts(builder, item.forwards)
        }
    }
}
