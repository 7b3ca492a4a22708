/*
 * Formats message text with link spans. format copies the text into a SpannableStringBuilder only
 * when some active rule's matches succeeds. Every active rule then marks that same builder, in a
 * fixed order and with the shared factory, and spans whose text exceeds maxLength are shortened.
 */
package com.vk.im.ui.formatters.linkparser

import android.text.SpannableStringBuilder
import com.vk.core.extensions.CollectionExtensions
import com.vk.im.ui.formatters.linkparser.spans.LinkSpanFactory as DefaultLinkSpanFactory

class LinkFormatter @JvmOverloads constructor(types: Collection<LinkType> = LinkType.values().toList()) {
    // Only the rules of the requested link types stay active
    private val activeRules = rules.toMutableMap().apply { CollectionExtensions.retainKeys(this, types) }

    /**
     * Longest span text kept: a 50-character link at 10..60 becomes its first 40 characters plus
     * '…', and the span is reset to 10..51.
     */
    private var maxLength = 40

    private var spanFactory: LinkSpanFactory = DefaultLinkSpanFactory()

    fun format(sequence: CharSequence): CharSequence {
        // Empty text, or text that no active rule matches, is returned as the same object without
        // spans.
        return if (sequence.isNotEmpty() && activeRules.values.any { it.matches(sequence) }) {
            applyRules(SpannableStringBuilder(sequence))
        } else sequence
    }

    private fun applyRules(spannable: SpannableStringBuilder): SpannableStringBuilder {
        activeRules.values.forEach { it.applySpans(spannable, spanFactory) }

        spannable.apply {
            // Shorten the text of spans longer than maxLength and append an ellipsis
            getSpans(0, length - 1, Any::class.java).forEach {
                val start = getSpanStart(it)
                val end = getSpanEnd(it)

                if (end - start > maxLength) {
                    val flags = getSpanFlags(it)

                    val formattedLinkTitle = "${subSequence(start, end).subSequence(0, maxLength)}…"

                    replace(start, end, formattedLinkTitle)
                    removeSpan(it)
                    // Re-attaching with the saved flags pins the span to exactly the shortened
                    // text.
                    setSpan(it, start, start + formattedLinkTitle.length, flags)
                }
            }
        }

        return spannable
    }

    private companion object {
        /**
         * Insertion order is rule order: mentions, e-mails, URLs, hashtags, long numbers, phones.
         * Because overlaps are skipped, an earlier rule's span wins.
         */
        val rules = linkedMapOf(
            LinkType.MENTION to MentionRule(),
            LinkType.EMAIL to EmailRule(),
            LinkType.URL to UrlRule(),
            LinkType.HASHTAG to HashtagRule(),
            LinkType.NUMBERS to NumberRule(),
            LinkType.PHONE to PhoneRule()
        )
    }
}
