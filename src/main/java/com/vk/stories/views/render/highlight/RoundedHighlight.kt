/*
 * Draws one padded rectangle as wide as the widest line, from the first line's top to the last
 * visible line's bottom, filled and then outlined with rounded corners. setLayout precomputes a
 * fill path and a slightly larger stroke path; draw replays both with one shared paint, switching
 * style and color per pass. Padding and the stroke offset are fixed when setLayout runs.
 */
package com.vk.stories.views.render.highlight

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import com.vk.core.util.Screen

class RoundedHighlight : OverridableHighlight {

    /**
     * Shared by both passes; its path effect rounds both rectangles and its stroke width also sets
     * the stroke path's offset.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = Screen.dp(4).toFloat()
        pathEffect = CornerPathEffect(Screen.dpFloat(36.5f))
    }
    private val textRect = RectF()
    private val strokeRect = RectF()
    private val fillPath = Path()
    private val strokePath = Path()

    private var alpha = 255

    /**
     * Transparent until setColor, so by default only the white stroke shows.
     */
    private var fillColor = Color.TRANSPARENT
    private var strokeColor = Color.WHITE
    private var paddingLeft: Int = 0
    private var paddingTop: Int = 0
    private var paddingRight: Int = 0
    private var paddingBottom: Int = 0
    /**
     * When non-null it replaces the base alpha in both draw passes.
     */
    private var overrideAlpha: Int? = null

    override fun draw(canvas: Canvas) {
        paint.style = Paint.Style.FILL
        paint.color = fillColor
        // Setting the paint color also sets its alpha, so alpha is reapplied after every color
        // change.
        applyAlpha()
        canvas.drawPath(fillPath, paint)
        paint.style = Paint.Style.STROKE
        paint.color = strokeColor
        applyAlpha()
        canvas.drawPath(strokePath, paint)
    }

    private fun applyAlpha() {
        paint.alpha = overrideAlpha ?: alpha
    }

    override fun setLayout(layout: TextLayout) {
        fillPath.reset()
        strokePath.reset()
        textRect.set(0f, 0f, 0f, 0f)
        strokeRect.set(0f, 0f, 0f, 0f)
        val lineCount = layout.lineCount
        val lastIndex = lineCount - 1
        val lastLine = layout.getLineText(lastIndex)
        val isLastLineEmpty = lastLine.isEmpty()
        // nothing to draw for a single empty line
        if (isLastLineEmpty && lineCount == 1) return
        var widestLine = 0
        val lineBounds = Rect()
        // Left and right come from the first line of greatest width, since a tie does not replace
        // it.
        for (i in 0 until lineCount) {
            layout.getLineBounds(i, lineBounds)
            if (widestLine < lineBounds.width()) {
                widestLine = lineBounds.width()
                textRect.left = lineBounds.left.toFloat()
                textRect.right = lineBounds.right.toFloat()
            }
            // first line gives the top
            if (i == 0) textRect.top = lineBounds.top.toFloat()
            // if last one - read bottom
            if (i == lastIndex) {
                // if last line is empty -> take parameters from previous line
                if (isLastLineEmpty) {
                    // A trailing empty line does not extend the box; its bottom comes from the
                    // line above instead.
                    if (i != 0) layout.getLineBounds(i - 1, lineBounds)
                }
                textRect.bottom = lineBounds.bottom.toFloat()
            }
        }
        textRect.left -= paddingLeft
        textRect.top -= paddingTop
        textRect.right += paddingRight
        textRect.bottom += paddingBottom

        // The stroke rectangle sits a third of the stroke width outside the fill: a 12 px stroke
        // gives 4 px on each side.
        val strokeOffset = paint.strokeWidth / 3
        strokeRect.left = textRect.left - strokeOffset
        strokeRect.top = textRect.top - strokeOffset
        strokeRect.right = textRect.right + strokeOffset
        strokeRect.bottom = textRect.bottom + strokeOffset

        fillPath.addRect(textRect, Path.Direction.CW)
        fillPath.close()
        strokePath.addRect(strokeRect, Path.Direction.CW)
        strokePath.close()
    }

    /**
     * Only stored; it reaches the paint at the next draw.
     */
    override fun setAlpha(alpha: Int) {
        this.alpha = alpha
    }

    override fun setOverrideAlpha(alpha: Int) {
        this.overrideAlpha = alpha
    }

    override fun clearOverrideAlpha() {
        this.overrideAlpha = null
    }

    override fun setColor(color: Int) {
        fillColor = color
    }

    override fun setCornerRadius(radius: Float) {
        paint.pathEffect = CornerPathEffect(radius)
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        paddingLeft = left
        paddingTop = top
        paddingRight = right
        paddingBottom = bottom
    }

    fun setStrokeColor(color: Int) {
        strokeColor = color
    }

    /**
     * Thickness changes at the next draw, but the stroke rectangle's offset is only recomputed by
     * setLayout.
     */
    fun setStrokeWidth(width: Float) {
        paint.strokeWidth = width
    }

}
