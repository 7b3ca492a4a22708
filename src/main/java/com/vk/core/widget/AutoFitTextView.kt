/*
 * Shrinks its single line of text to fit the view's width, between minimum and maximum sizes read
 * from the AutoFitTextView attributes. setText resets the size to the maximum and forces a layout.
 * onLayout then scales the size down from the first line's width. onDraw draws nothing when even
 * the minimum size would not fit.
 */
package com.vk.core.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import com.vk.core.R

public class AutoFitTextView : TextView {
    public constructor(context: Context, set: AttributeSet?, defStyle: Int) : super(context, set, defStyle) {
        context.obtainStyledAttributes(set, R.styleable.AutoFitTextView).run {
            // Both bounds default to the current text size, so an unset attribute pins that bound
            // to it.
            minTextSize = getDimensionPixelSize(R.styleable.AutoFitTextView_minTextSize, getTextSize().toInt())
            maxTextSize = getDimensionPixelSize(R.styleable.AutoFitTextView_maxTextSize, getTextSize().toInt())
            recycle()
        }

        setSingleLine(true)
        maxLines = 1
    }

    protected override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (minTextSize == 0 || maxTextSize == 0 || measuredWidth == 0) {
            return
        }
        // The size is scaled by available width over measured line width, then capped at the
        // maximum. For example, a 40 px size with 200 px available and a 400 px line gives 20 px;
        // with a 24 px minimum, tooSmall is set instead.
        val newTextSize = Math.min(textSize * (measuredWidth - paddingLeft - paddingRight) / layout.getLineWidth(0), getMaxTextSize().toFloat())
        if (newTextSize < minTextSize) {
            tooSmall = true
        } else {
            tooSmall = false
            setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize)
        }
        invalidate()
    }

    public constructor(context: Context, set: AttributeSet?) : this (context, set, 0) {

    }

    public final override fun setText(sequence: CharSequence?, type: TextView.BufferType?) {
        super.setText(sequence, type)
        if (getMaxTextSize() != 0) setTextSize(TypedValue.COMPLEX_UNIT_PX, getMaxTextSize().toFloat())
        forceLayout()
    }

    protected override fun onDraw(canvas: Canvas?) {
        if (tooSmall) return
        super.onDraw(canvas)
    }

    public constructor(context: Context) : this (context, null)

    private fun getMaxTextSize(): Int {
        return maxTextSize
    }

    private var minTextSize: Int = 0
    private var maxTextSize: Int = 0
    private var tooSmall: Boolean = false
}
