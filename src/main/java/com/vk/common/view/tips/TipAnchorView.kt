/*
 * Places a single child bubble relative to an anchor rectangle. The child is measured to a
 * fraction of the available width, set at the bottom of this view and centered horizontally on the
 * anchor. When it would overflow an edge, it is shifted back inside. The negated shift goes to the
 * bubble's background drawable as its tail offset. rect and sectionBackground are lateinit, so
 * setAnchor must run before the first measure or layout.
 */
package com.vk.common.view.tips

import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import com.vk.common.view.BubbleTailDrawable

class TipAnchorView : FrameLayout {
    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    private lateinit var rect: RectF
    private var anchorAtTop: Boolean = false
    private lateinit var sectionBackground: BubbleTailDrawable
    private var widthFraction: Float = 0.toFloat()
    private var maxWidth: Int = 1000000

    fun setAnchor(rect: RectF, anchorAtTop: Boolean, sectionBackground: BubbleTailDrawable, widthFraction: Float, maxWidth: Int) {
        this.rect = rect
        this.anchorAtTop = anchorAtTop
        this.sectionBackground = sectionBackground
        // the passed fraction is ignored, a fixed one is used
        this.widthFraction = 0.72f
        this.maxWidth = maxWidth
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val child = getChildAt(0) ?: return
        var offset = 0
        // Example with left 0 and right 1000, anchor center 950 and child width 400: 950 + 200 >
        // 1000, so offset = 1000 - 950 - 200 = -150, and the child spans 600 to 1000.
        if (rect.centerX().toInt() + child.measuredWidth / 2 > right) {
            offset = right - rect.centerX().toInt() - child.measuredWidth / 2
        } else if (rect.centerX().toInt() - child.measuredWidth / 2 < left) {
            offset = child.measuredWidth / 2 + (left - rect.centerX().toInt())
        }
        val wl = rect.centerX().toInt() - child.measuredWidth / 2 + offset
        child.layout(wl, measuredHeight - child.measuredHeight, wl + child.measuredWidth, measuredHeight)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val r = getChildAt(0)
        // The child width is capped at widthFraction of the available width and at maxWidth, as
        // AT_MOST so the child may be narrower. Example: 1000 px available and maxWidth 600 give
        // min(720, 600) = 600.
        r.measure(
                MeasureSpec.makeMeasureSpec(minOf((MeasureSpec.getSize(widthMeasureSpec) * widthFraction).toInt(), maxWidth), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST))

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), r.measuredHeight)

        // At the top, the height is at least rect.top. Otherwise rect.bottom is added to the
        // child's height; for example, child 200 and rect.bottom 300 give 500.
        if (anchorAtTop) {
            setMeasuredDimension(measuredWidth, Math.max(measuredHeight, rect.top.toInt()))
        } else {
            setMeasuredDimension(measuredWidth, measuredHeight + rect.bottom.toInt())
        }
        val child = getChildAt(0)
        if (child != null) {

            var offset = 0
            // This repeats the onLayout clamp against 0 and this view's measured width, so the
            // tail offset is known once measuring ends.
            if (rect.centerX().toInt() + child.measuredWidth / 2 > measuredWidth) {
                offset = measuredWidth - rect.centerX().toInt() - child.measuredWidth / 2
            } else if (rect.centerX().toInt() - child.measuredWidth / 2 < 0) {
                offset = -(rect.centerX().toInt() - child.measuredWidth / 2)
            }

            // The drawable receives the negated shift; for example, a shift of -150 gives
            // setTailOffset(150).
            sectionBackground.setTailOffset(-offset)

        }
    }
}
