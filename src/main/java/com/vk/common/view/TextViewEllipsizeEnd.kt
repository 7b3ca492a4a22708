package com.vk.common.view

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View

class TextViewEllipsizeEnd : AppCompatTextView {
    // suffix text always appended to last line
    private var suffixText: CharSequence = ""
    // full text to be shown, last line contains custom ellipsizing and `suffixText`
    private var fullText: CharSequence = ""
    // last layout width
    private var lastWidth = 0
    // ellipsize and append the suffix even when the text fits
    private var forceEllipsis = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val newWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        // Text is rebuilt only when the width changes; setTextWithSuffix resets lastWidth to force
        // a rebuild.
        if (lastWidth != newWidth) {
            lastWidth = newWidth
            val availableWidth = lastWidth
            var customText: CharSequence = fullText
            val suffixText = suffixText

            val force = forceEllipsis

            // Cleared so TextView does not truncate the already ellipsized text a second time.
            ellipsize = null
            if (customText.isNotEmpty()) {
                // Compound padding covers both padding and compound drawables.
                val expectedWidth = availableWidth - compoundPaddingLeft - compoundPaddingRight
                val suffixWidth = paint.measureText(suffixText.toString())

                val layout = StaticLayout(customText, 0, customText.length, paint, expectedWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
                // Start of the last visible line. Example: 5 layout lines with maxLines 3 gives
                // the start of line index 2.
                val lastLineStart = layout.getLineStart(Math.min(layout.lineCount, maxLines) - 1)
                // find the end of the last visible line
                var lineEnd = lastLineStart
                // Stops at the first newline or at the end of the text.
                while (lineEnd in 0..(customText.length - 1) && customText[lineEnd] != '\n') {
                    lineEnd++
                }
                // Truncation happens only when the text needs more than maxLines lines, or when
                // forced.
                if (maxLines < layout.lineCount || force) {
                    // Leaves room on the last line for the suffix.
                    val availableLineWidth = expectedWidth - suffixWidth
                    val ellipsizedText = TextUtils.ellipsize(customText.subSequence(lastLineStart, lineEnd), paint, availableLineWidth, TextUtils.TruncateAt.END)
                    val needShowSuffix = !(ellipsizedText.length >= customText.length - lastLineStart && !force && maxLines >= layout.lineCount)

                    val result = SpannableStringBuilder().apply {
                        append(customText.toString(), 0, lastLineStart) // append previous lines without ellipsize
                        if (!TextUtils.isEmpty(ellipsizedText))
                            append(ellipsizedText.toString())  // append ellipsize of remaining text

                        // Offsets still match because earlier lines are copied unchanged and the
                        // last line keeps its start; spans are clipped to the new length, and
                        // those starting past it are dropped.
                        if (customText is Spanned) { // re-apply all the spans found between whole string start to the end of this char seq
                            val spanned = customText as Spanned
                            val spans = spanned.getSpans(0, spanned.length, Any::class.java)
                            val length = this.length

                            for (span in spans) {
                                val start = spanned.getSpanStart(span)
                                val end = spanned.getSpanEnd(span)
                                val flags = spanned.getSpanFlags(span)
                                if (start <= length)
                                    setSpan(span, start, Math.min(end, length), flags)
                            }
                        }

                        if (!TextUtils.isEmpty(suffixText) && needShowSuffix)
                            append(suffixText) // append suffix after the ellipsized text
                    }
                    customText = result
                }
            }

            // apply text to TextView
            text = customText
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Set text, suffix text, and force or not ellipsis (when text is short enough).
     */
    fun setTextWithSuffix(text: CharSequence?, suffixText: CharSequence?, force: Boolean) { // never null text
        // Null text or suffix becomes empty.
        fullText = if (text != null) text else ""
        this.suffixText = if (suffixText != null) suffixText else ""
        forceEllipsis = force

        // Zero never equals a measured width here, so the next measure rebuilds even at the same
        // width.
        lastWidth = 0
        requestLayout()
    }
}
