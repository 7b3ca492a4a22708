/*
 * Base span that draws link text in one fixed colour with no underline, and adds a background tint
 * while the inherited active flag is set; the shown subclasses add only their payload fields.
 */
package com.vk.im.ui.formatters.linkparser.spans

import android.graphics.Color
import android.text.TextPaint
import android.view.View
import com.vk.im.ui.views.span.FlagClickableSpan

open class LinkSpan : FlagClickableSpan() {
    private val linkColor: Int
    private val linkActiveColor: Int
    private val linkActiveBgColor: Int

    init {
        linkColor = Color.parseColor("#5181b8")
        linkActiveColor = Color.parseColor("#5181b8")
        linkActiveBgColor = Color.parseColor("#225181b8")
    }

    override fun updateDrawState(paint: TextPaint) {
        super.updateDrawState(paint)

        // Underline is turned off in both branches, replacing whatever the superclass draw state
        // set.
        if (!active) {
            paint.color = linkColor
            paint.isUnderlineText = false
        } else {
            paint.color = linkActiveColor
            paint.bgColor = linkActiveBgColor
            paint.isUnderlineText = false
        }
    }

    override fun onClick(view: View) {
        // NOOP
    }
}
