/*
 * Contract for each link kind: a fast matches test, then applySpans, which marks a builder.
 */
package com.vk.im.ui.formatters.linkparser

import android.text.SpannableStringBuilder

interface LinkRule {
    fun applySpans(builder: SpannableStringBuilder, factory: LinkSpanFactory)
    fun matches(sequence: CharSequence): Boolean
}
