/*
 * Builds a filled outline around the bounds of each non-empty text line and paints it with one
 * anti-aliased fill. setLayout turns lines into rectangles, snaps neighbours of nearly equal width
 * together, then hands runs of rectangles to appendOutline, which traces them into the shared Path
 * that draw replays. Padding, joinLines and the snapping threshold taken from the corner radius
 * are read only while setLayout runs, so set them first.
 */
package com.vk.stories.views.render.highlight

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.text.TextUtils
import com.vk.core.util.ColorUtils2
import com.vk.core.util.Screen

class PathHighlight() : OverridableHighlight {

    companion object {

        private val DEFAULT_CORNER_RADIUS = Screen.dp(8)
        private const val CORNER_MULTIPLIER = 3f

        /**
         * A line counts as empty when it has no text or is exactly one newline; such lines split
         * the outline.
         */
        private fun isNonEmptyLine(line: String) = line != "\n" && !TextUtils.isEmpty(line)

    }

    private val path = Path()
    /**
     * Red fill until setColor is called; one paint serves every sub-path in the path.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.RED
        style = Paint.Style.FILL
    }

    private var cornerRadius = DEFAULT_CORNER_RADIUS.toFloat()
    /**
     * Base alpha; setOverrideAlpha changes only the paint, so clearOverrideAlpha can restore this
     * value.
     */
    private var alpha = 255

    private var paddingLeft: Int = 0
    private var paddingTop: Int = 0
    private var paddingRight: Int = 0
    private var paddingBottom: Int = 0
    /**
     * When true, consecutive non-empty lines merge into one outline; when false each line gets its
     * own closed shape.
     */
    private var joinLines: Boolean = true

    init {
        paint.pathEffect = CornerPathEffect(cornerRadius)
    }

    fun setJoinLines(joinLines: Boolean) {
        this.joinLines = joinLines
    }

    override fun draw(canvas: Canvas) {
        canvas.drawPath(path, paint)
    }

    override fun setLayout(layout: TextLayout) {
        path.reset()
        val lineCount = layout.lineCount
        val nodes = mutableListOf<Segment?>()
        val lineSpacing = layout.lineSpacing.toInt()
        val mult = layout.multiplier
        val lastIndex = lineCount - 1
        val lastLine = layout.getLineText(lastIndex)
        val isLastLineEmpty = lastLine.isEmpty()
        // compute line height to calculate seams height
        val middleOfGlyphOffset = if (lineCount > 0) {
            val tmp = Rect()
            layout.getLineBounds(0, tmp)
            tmp.height()
        } else {
            0
        }
        // Example: a 100 px first line with multiplier 0.8 gives 20; multiplier 1.2 on a 60 px
        // line gives -12, which shrinks the rectangles instead.
        val correctedLineHeight = (middleOfGlyphOffset - (middleOfGlyphOffset * mult)).toInt() // difference between the line height and its scaled height
        for (i in 0 until lineCount) {
            val line = layout.getLineText(i)
            if (!isNonEmptyLine(line)) {
                // skip empty lines, but still add them as nullified segment
                // to keep same segment indices
                nodes.add(null)
                continue
            }
            val r = Rect()
            layout.getLineBounds(i, r)
            val isLastLine = i == lastIndex
            // When the last line is empty, the line before it is treated as the final one and
            // keeps its bottom.
            val isSecondToLastLineAndLastIsEmpty = i == lineCount - 2 && isLastLineEmpty
            if (!joinLines && !isLastLine && !isSecondToLastLineAndLastIsEmpty) {
                // align bottom of current line with top of the line located below
                r.bottom -= lineSpacing
            }
            if (joinLines) {
                r.top += if (i != 0) correctedLineHeight else 0
            }
            // Non-final lines grow down by the correction; joined mode thus shifts middle lines
            // whole, stretches the first line and trims the final line's top.
            r.bottom += if (!isLastLine && !isSecondToLastLineAndLastIsEmpty) correctedLineHeight else 0
            val node = Segment(r)
            // check for previous node
            // if widths are close - snap its borders and store reference in current node
            if (i > 0) {
                // Indices line up because empty lines were stored as null, so only a directly
                // adjacent non-empty line is linked.
                val prevNode = nodes[i - 1]
                if (prevNode != null) {
                    linkSegments(node, prevNode)
                }
            }
            nodes.add(node)
        }
        val lPoints = mutableListOf<PointF>()
        val rPoints = mutableListOf<PointF>()
        // Each rectangle adds its top then its bottom corner to both lists, so entries come in
        // top/bottom pairs, ordered downward.
        for (i in nodes.indices) {
            val node = nodes[i] ?: continue
            lPoints.add(PointF(node.left.toFloat(), node.top.toFloat()))
            lPoints.add(PointF(node.left.toFloat(), node.bottom.toFloat()))
            rPoints.add(PointF(node.right.toFloat(), node.top.toFloat()))
            rPoints.add(PointF(node.right.toFloat(), node.bottom.toFloat()))

            // A run ends at the last line, before an empty line, or after every line when lines
            // are not joined.
            if (i + 1 == nodes.size
                || nodes[i + 1] == null // will not be verified if previous condition is true
                || !joinLines
            ) {
                appendOutline(lPoints, rPoints)
                lPoints.clear()
                rPoints.clear()
            }
        }
    }

    /**
     * Traces one closed sub-path from the padded top-left, down the right edge and back up the
     * left edge; the corner path effect rounds it when drawn.
     */
    private fun appendOutline(pointsL: MutableList<PointF>, pointsR: MutableList<PointF>) {
        // A size mismatch throws IllegalArgumentException; setLayout adds to both lists in step.
        require(pointsR.size == pointsL.size) {
            "Something went wrong! Left points and Right points must have equal sizes."
        }
        val len = pointsR.size
        if (len == 0) return
        // direction is 1 for the right edge and -1 for the left edge
        val findNeighbor: (List<PointF>, Int, Int, Float) -> Float = { points, index, direction, defaultValue ->
            val p = points[index] // center
            val topP = points[index - 1]
            val bottomP = points[index + 1]
            when {
                // Inner points pair with one neighbour of the same rectangle (equal x) and one of
                // the adjacent line; the step between lines moves to the wider line's padded edge,
                // down by paddingBottom if the upper line sticks out, up by paddingTop if the
                // lower one does. Example, right edge: upper right 200 bottom 50, lower right 150,
                // paddingBottom 6, so both step points land at y 56.
                topP.x == p.x && direction * (bottomP.x - p.x) < 0 ->
                    defaultValue + paddingBottom
                bottomP.x == p.x && direction * (topP.x - p.x) > 0 ->
                    defaultValue + paddingBottom
                topP.x == p.x && direction * (bottomP.x - p.x) > 0 ->
                    defaultValue - paddingTop
                bottomP.x == p.x && direction * (topP.x - p.x) < 0 ->
                    defaultValue - paddingTop
                else -> defaultValue
            }
        }
        path.moveTo(pointsL[0].x - paddingLeft, pointsL[0].y - paddingTop) //left top - 1 point
        var p: PointF
        for (i in 0 until len) {
            p = pointsR[i]
            val y = when (i) { // right top and right bottom
                0 -> p.y - paddingTop
                len - 1 -> p.y + paddingBottom
                else -> findNeighbor(pointsR, i, 1, p.y)
            }
            path.lineTo(p.x + paddingRight, y)
        }
        // The left edge runs bottom-up so the outline continues without crossing; direction -1
        // flips which side counts as wider.
        for (i in len - 1 downTo 0) {
            p = pointsL[i]
            val y = when (i) { //left top and left bottom
                len - 1 -> p.y + paddingBottom
                0 -> p.y - paddingTop
                else -> findNeighbor(pointsL, i, -1, p.y)
            }
            path.lineTo(p.x - paddingLeft, y)
        }
        path.close()
    }

    /**
     * Current is linked to previous only when their widths were snapped; a chain of links marks
     * lines sharing one width.
     */
    private fun linkSegments(current: Segment, previous: Segment) {
        val parent: Segment
        val child: Segment
        if (snapWidths(previous.rect, current.rect)) {
            child = current
            parent = previous
            child.next = parent
            // snap the chain linked to the previous segment as well
            var ptr = parent.next
            while (ptr != null) {
                snapWidths(ptr.rect, child.rect)
                ptr = ptr.next
            }
        }
    }

    /**
     * Snaps the narrower block to the wider one when their widths differ only slightly.
     * @return `true` if blocks were snapped to each other.
     */
    private fun snapWidths(block1: Rect, block2: Rect): Boolean {
        val widthDiff = Math.abs(block1.width() - block2.width())
        // Threshold is three times the corner radius, or the default radius when it is zero: at
        // radius 8, widths 100 and 110 snap (10 < 24) but 100 and 130 do not.
        val distance = (if (cornerRadius != 0f) cornerRadius * CORNER_MULTIPLIER else DEFAULT_CORNER_RADIUS.toFloat())
        if (widthDiff == 0 || widthDiff >= distance) return false
        // The narrower rectangle copies both edges of the wider one, so it also moves sideways to
        // line up.
        if (block1.width() > block2.width()) {
            block2.left = block1.left
            block2.right = block1.right
        } else {
            block1.left = block2.left
            block1.right = block2.right
        }
        return true
    }

    /**
     * Also changes the snapping threshold, which only affects outlines built by later setLayout
     * calls.
     */
    override fun setCornerRadius(radius: Float) {
        cornerRadius = radius
        paint.pathEffect = CornerPathEffect(cornerRadius)
    }

    override fun setColor(color: Int) {
        paint.color = ColorUtils2.withAlpha(color, alpha)
    }

    override fun setAlpha(alpha: Int) {
        this.alpha = alpha
        paint.alpha = this.alpha
    }

    override fun setOverrideAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun clearOverrideAlpha() {
        paint.alpha = alpha
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        paddingLeft = left
        paddingTop = top
        paddingRight = right
        paddingBottom = bottom
    }

    /**
     * Line rectangle plus a link to the previous snapped segment; snapping mutates the rectangle
     * in place.
     */
    private class Segment(val rect: Rect) {

        var next: Segment? = null

        val left: Int
            get() = rect.left

        val top: Int
            get() = rect.top

        val right: Int
            get() = rect.right

        val bottom: Int
            get() = rect.bottom

    }

}
