/*
 * Marks web addresses matched by the shared LinkPatterns.URL expression with spans from a
 * LinkSpanFactory; texts without '.' skip the regex in matches.
 */
package com.vk.im.ui.formatters.linkparser

import android.text.SpannableStringBuilder
import android.text.Spanned

internal class UrlRule : LinkRule {

    override fun matches(sequence: CharSequence): Boolean {
        return sequence.isNotEmpty() &&
                LinkTextUtils.containsChar(sequence, '.') &&
                pattern.matcher(sequence).find()
    }

    override fun applySpans(builder: SpannableStringBuilder, factory: LinkSpanFactory) {
        if (builder.isEmpty()) return

        val urlMatcher = pattern.matcher(builder)

        while (urlMatcher.find()) {
            val start = urlMatcher.start()
            val end = urlMatcher.end()

            // LinkFormatter runs this rule after mentions and e-mails, so a URL match overlapping
            // one of their spans is skipped rather than marked twice.
            if (!LinkTextUtils.overlapsSpan(builder, start, end - 1)) {
                val urlSpan = factory.urlSpan(urlMatcher.group())

                if (urlSpan != null) {
                    builder.setSpan(urlSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                }
            }
        }
    }

    companion object {
        private val pattern = LinkPatterns.URL
    }
}
