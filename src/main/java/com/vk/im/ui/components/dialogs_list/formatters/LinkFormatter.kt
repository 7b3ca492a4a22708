/*
 * Applies MentionRule link spans when the rule matches the source; otherwise returns the source as
 * is, or an empty string for null.
 */
package com.vk.im.ui.components.dialogs_list.formatters

import android.text.SpannableStringBuilder
import com.vk.im.ui.formatters.linkparser.MentionRule
import com.vk.im.ui.formatters.linkparser.spans.LinkSpanFactory

internal object LinkFormatter {
    private val linkSpans = LinkSpanFactory()
    private val linkParser = MentionRule()

    fun replaceLinks(source: CharSequence?): CharSequence {
        if (source != null && linkParser.matches(source)) {
            // Spans go on a copy, so the caller's text keeps none of them.
            val processed = SpannableStringBuilder(source)
            linkParser.applySpans(processed, linkSpans)
            return processed
        }

        return source ?: ""
    }
}
