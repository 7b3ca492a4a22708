/*
 * Marks hashtags with spans from a LinkSpanFactory; matches filters out texts without '#' before
 * the regex, and applySpans links every match not already covered by a span.
 */
package com.vk.im.ui.formatters.linkparser

import android.text.SpannableStringBuilder
import android.text.Spanned
import java.util.regex.Pattern

internal class HashtagRule : LinkRule {

    override fun matches(sequence: CharSequence): Boolean {
        return sequence.isNotEmpty() &&
                LinkTextUtils.containsChar(sequence, '#') &&
                pattern.matcher(sequence).find()
    }

    override fun applySpans(builder: SpannableStringBuilder, factory: LinkSpanFactory) {
        if (builder.isEmpty()) return

        val matcher = pattern.matcher(builder)

        while (matcher.find()) {
            val start = matcher.start()
            val end = matcher.end()

            if (!LinkTextUtils.overlapsSpan(builder, start, end - 1)) {
                val hashtag = factory.hashtagSpan(matcher.group())

                if (hashtag != null) {
                    builder.setSpan(hashtag, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                }
            }
        }
    }

    companion object {
        /**
         * A '#', one or more word characters, then an optional '@' and more word characters; for
         * "see #tag@club now" the span covers "#tag@club", and that whole text, '#' included, goes
         * to hashtagSpan.
         */
        private val pattern = Pattern.compile("#([\\d\\w]+(?:@[\\d\\w]+)?)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
    }
}
