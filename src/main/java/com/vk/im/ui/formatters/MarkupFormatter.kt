package com.vk.im.ui.formatters

import java.util.regex.Pattern

/**
 * Turns message markup into plain text: a link to a user or community written as [id1|Name] or
 * [club1|Name] shows as Name.
 */
object MarkupFormatter {
    private val mention = Pattern.compile("\\[((?:id|club|public|event)\\d+)\\|([^\\]]+)]")

    @JvmStatic
    fun format(text: CharSequence?): String {
        if (text.isNullOrEmpty()) return ""
        return mention.matcher(text).replaceAll("$2")
    }
}
