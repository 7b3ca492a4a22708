/*
 * Marks long digit runs, with hyphens or spaces between the digits, as number spans from a
 * LinkSpanFactory.
 */
package com.vk.im.ui.formatters.linkparser

import android.text.SpannableStringBuilder
import android.text.Spanned
import java.util.regex.Pattern

internal class NumberRule : LinkRule {

    override fun matches(sequence: CharSequence): Boolean {
        // The 16-digit threshold counts digits across the whole text, not within one run, so the
        // regex still makes the final decision.
        return sequence.isNotEmpty() &&
                LinkTextUtils.countDigits(sequence) >= 16 &&
                pattern.matcher(sequence).find()
    }

    override fun applySpans(builder: SpannableStringBuilder, factory: LinkSpanFactory) {
        if (builder.isEmpty()) return

        val numberMatcher = pattern.matcher(builder)

        while (numberMatcher.find()) {
            val start = numberMatcher.start()
            val end = numberMatcher.end()

            if (!LinkTextUtils.overlapsSpan(builder, start, end - 1)) {
                val numberSpan = factory.numbersSpan(numberMatcher.group())

                if (numberSpan != null) {
                    builder.setSpan(numberSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                }
            }
        }
    }

    companion object {
        /**
         * A digit, then 16 or more digits, hyphens or spaces, then a digit, so a match is at least
         * 18 characters; "1234 5678 9012 3456" (19 characters) matches.
         */
        private val pattern = Pattern.compile("[0-9]([0-9- ]){16,}[0-9]",
            Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
    }
}
