/*
 * Replaces mention markup such as "[id5|Ann]" with its display text "Ann" and puts a mention span
 * on that text. User markup is handled first, then club markup as groups.
 */
package com.vk.im.ui.formatters.linkparser

import android.text.SpannableStringBuilder
import android.text.Spanned
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MemberType
import java.util.regex.Pattern

internal class MentionRule : LinkRule {

    override fun matches(sequence: CharSequence): Boolean {
        // A cheap substring test for "[id" or "[club" runs before either regex.
        return sequence.isNotEmpty() &&
                (LinkTextUtils.containsSubstring(sequence, "[id") || LinkTextUtils.containsSubstring(sequence, "[club")) &&
                (userPattern.matcher(sequence).find() || groupPattern.matcher(sequence).find())
    }

    override fun applySpans(builder: SpannableStringBuilder, factory: LinkSpanFactory) {
        if (builder.isEmpty()) return

        applyPattern(builder, factory, userPattern, MemberType.USER)
        applyPattern(builder, factory, groupPattern, MemberType.GROUP)
    }

    private fun applyPattern(builder: SpannableStringBuilder, factory: LinkSpanFactory, pattern: Pattern, type: MemberType) {
        // Matches run over a string snapshot, so replacing text in builder does not disturb the
        // matcher; offset maps snapshot positions to builder positions.
        val matcher = pattern.matcher(builder.toString())
        // Shift of positions caused by replacing earlier mentions with their names
        var offset = 0

        while (matcher.find()) {
            val start = matcher.start() + offset
            val end = matcher.end() + offset

            if (!LinkTextUtils.overlapsSpan(builder, start, end - 1)) {
                val id = MentionRule.parseId(matcher.group(1))
                val text = matcher.group(2)
                val member = Member(type, id)
                val mention = factory.mentionSpan(member, text)

                if (mention != null) {
                    builder.replace(start, end, text)
                    builder.setSpan(mention, start, start + text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // For "[id5|Ann] hi [id6|Bob]", the first 9-character match becomes "Ann" and
                    // offset becomes -6, so the second match at 13..22 is applied at 7..16.
                    // Skipped matches change nothing, so offset stays as it is.
                    offset += text.length - (end - start)
                }
            }
        }
    }

    companion object {
        private val userPattern = Pattern.compile("\\[id(\\d{1,30})\\|(.+?)]")
        private val groupPattern = Pattern.compile("\\[club(\\d{1,30})\\|(.+?)]")

        private fun parseId(id: String): Int {
            // Ids longer than 10 digits, or too large for Int, become Integer.MAX_VALUE.
            return (if (id.length > 10) Integer.MAX_VALUE
            else try {
                Integer.parseInt(id)
            } catch (t: NumberFormatException) {
                Integer.MAX_VALUE
            })
        }
    }
}
