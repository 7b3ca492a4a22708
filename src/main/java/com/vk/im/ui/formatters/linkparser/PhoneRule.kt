/*
 * Marks phone-number-like text as phone spans from a LinkSpanFactory, after a pre-check for at
 * least 10 ASCII digits in the whole text.
 */
package com.vk.im.ui.formatters.linkparser

import android.text.SpannableStringBuilder
import android.text.Spanned
import java.util.regex.Pattern

internal class PhoneRule : LinkRule {

    override fun matches(sequence: CharSequence): Boolean {
        return sequence.isNotEmpty() &&
                LinkTextUtils.countDigits(sequence) >= 10 &&
                pattern.matcher(sequence).find()
    }

    override fun applySpans(builder: SpannableStringBuilder, factory: LinkSpanFactory) {
        val phoneMatcher = pattern.matcher(builder)

        while (phoneMatcher.find()) {
            val start = phoneMatcher.start()
            val end = phoneMatcher.end()

            if (!LinkTextUtils.overlapsSpan(builder, start, end - 1)) {
                val phoneSpan = factory.phoneSpan(phoneMatcher.group())

                if (phoneSpan != null) {
                    builder.setSpan(phoneSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                }
            }
        }
    }

    companion object {
        /**
         * Optional '+', 1-3 digits, an optional '-', whitespace or '(' (whitespace allowed before
         * it), 3-5 digits, an optional '-', whitespace or ')' (whitespace allowed after it), 4-9
         * digits, whitespace or hyphens, then a digit; "+7 (912) 345-67-89" matches in full.
         */
        private val pattern = Pattern.compile("\\+?\\d{1,3}(-|\\s|(\\s?\\())?\\d{3,5}(-|\\s|(\\)\\s?))?[\\d\\s-]{4,9}\\d",
            Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
    }
}
