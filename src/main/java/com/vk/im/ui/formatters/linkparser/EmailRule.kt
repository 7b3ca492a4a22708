/*
 * Marks e-mail addresses matched by the shared LinkPatterns.EMAIL expression with spans from a
 * LinkSpanFactory; texts without '@' skip the regex in matches.
 */
package com.vk.im.ui.formatters.linkparser

import android.text.SpannableStringBuilder
import android.text.Spanned

internal class EmailRule : LinkRule {

    override fun matches(sequence: CharSequence): Boolean {
        return sequence.isNotEmpty() &&
                LinkTextUtils.containsChar(sequence, '@') &&
                pattern.matcher(sequence).find()
    }

    override fun applySpans(builder: SpannableStringBuilder, factory: LinkSpanFactory) {
        if (builder.isEmpty()) return

        val emailMatcher = pattern.matcher(builder)

        while (emailMatcher.find()) {
            val start = emailMatcher.start()
            val end = emailMatcher.end()

            // end is exclusive, so end - 1 is the inclusive last index that overlapsSpan expects;
            // a match touching an earlier span stays unmarked.
            if (!LinkTextUtils.overlapsSpan(builder, start, end - 1)) {
                val emailSpan = factory.emailSpan(emailMatcher.group())

                if (emailSpan != null) {
                    // Setting a span leaves the text unchanged, so the matcher's later positions
                    // stay valid.
                    builder.setSpan(emailSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                }
            }
        }
    }

    companion object {
        private val pattern = LinkPatterns.EMAIL
    }
}
