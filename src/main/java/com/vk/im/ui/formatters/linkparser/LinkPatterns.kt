package com.vk.im.ui.formatters.linkparser

import android.util.Patterns
import java.util.regex.Pattern

/**
 * Patterns the link rules search text with.
 */
object LinkPatterns {
    @JvmField
    val EMAIL: Pattern = Patterns.EMAIL_ADDRESS

    @JvmField
    val URL: Pattern = Patterns.WEB_URL
}
