/*
 * Measures and places its container child itself in one of four arrangements. The choice depends
 * on the orientation and on whether the width or height is at or below PromoDimens thresholds.
 * onMeasure measures the container within limits for that arrangement, sets the alignment of the
 * title, message and button container, and takes the full spec sizes. onLayout then repositions
 * the container from its measured size using the same tests. The children are looked up in
 * onFinishInflate; with no container, its measure and layout are skipped.
 */
package com.vk.discover.promo

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.vk.discover.promo.drawables.PromoDrawable
import sova.x.R

class FlexibleItemContainerLayout : FrameLayout {
    var container: ViewGroup? = null
    private var blockButtonContainer: ViewGroup? = null
    var title: TextView? = null
    var message: TextView? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()

        container = findViewById(R.id.container)
        blockButtonContainer = findViewById(R.id.blockButtonContainer)
        title = findViewById(R.id.title)
        message = findViewById(R.id.message)
    }

    override fun onLayout(isChanged: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(isChanged, left, top, right, bottom)

        if (isInEditMode) return

        val orientation = resources.configuration.orientation

        val container = container ?: return
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val width = right - left
            val height = bottom - top

            // These tests match isVertical in onMeasure, so layout follows the same branch that
            // measurement chose.
            val isVerticalMove = width <= PromoDimens.getMinHeight(Configuration.ORIENTATION_LANDSCAPE)
            val isHorizontalMove = height <= PromoDimens.getMinWidth(Configuration.ORIENTATION_LANDSCAPE)
            if (isHorizontalMove || isVerticalMove) {
                // For example, a width of 800 and a container width of 400 give leftX = 400 − 200
                // = 200, which centers the container.
                val leftX = width / 2 - container.measuredWidth / 2

                // If the container plus the page indicator does not fit, it is centered in the
                // height minus half the indicator. For example, height 300, indicator 40 and
                // container 280 give (300 − 20) / 2 − 140 = 0.
                if (height - container.measuredHeight - PromoDimens.pageIndicatorHeight < 0) {
                    val top1 = (height - PromoDimens.pageIndicatorHeight / 2) / 2 - container.measuredHeight / 2
                    container.layout(leftX, top1, leftX + container.measuredWidth, top1 + container.measuredHeight)
                } else {
                    val top1 = height / 2 - container.measuredHeight / 2
                    container.layout(leftX, top1, leftX + container.measuredWidth, top1 + container.measuredHeight)
                }
            } else {
                // In a wide landscape layout, the text sits right of the image column: left
                // spacing, then the image, then the text spacing. It is also centered vertically.
                val shiftRight = PromoDimens.imageLeftSpacing + PromoDrawable.getImageSize() + PromoDimens.imageTextSpacing
                val top = height / 2 - container.measuredHeight / 2
                container.layout(
                        shiftRight,
                        top,
                        shiftRight + container.measuredWidth,
                        top + container.measuredHeight
                )
            }
        } else {
            val width = right - left
            val height = bottom - top

            val isMoveVertically = width <= PromoDimens.getMinHeight(Configuration.ORIENTATION_PORTRAIT)
            val isMoveHorizontally = height <= PromoDimens.getMinWidth(Configuration.ORIENTATION_PORTRAIT)
            if (isMoveVertically || isMoveHorizontally) {
                // In a small portrait layout, the container is centered on both axes.
                val left = width / 2 - container.measuredWidth / 2
                val top = height / 2 - container.measuredHeight / 2
                container.layout(left, top, left + container.measuredWidth, top + container.measuredHeight)
            } else {
                val left = width / 2 - container.measuredWidth / 2
                // In a normal portrait layout, the container goes below the card area, the image
                // and the minimum spacing. measuredHeight equals the spec height here, because
                // onMeasure sets it.
                val top = PromoDimens.getCardWidth(measuredHeight) + PromoDrawable.getImageSize() + PromoDimens.minImageTextSpacing
                container.layout(left, top, left + container.measuredWidth, top + container.measuredHeight)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        if (isInEditMode) return

        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        val orientation = resources.configuration.orientation

        // The size is treated as narrow when either dimension is at or below the orientation's
        // threshold.
        val isVertical = height <= PromoDimens.getMinWidth(orientation)
                || width <= PromoDimens.getMinHeight(orientation)

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (isVertical) {
                // The width is capped after both collapsed side paddings. The height is
                // UNSPECIFIED, so the container can be taller than the view; onLayout then shifts
                // it up.
                container?.measure(
                        MeasureSpec.makeMeasureSpec(width - PromoDimens.collapsedNormalSidePadding * 2, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(height - PromoDimens.minPadding * 2, MeasureSpec.UNSPECIFIED)
                )

                setGravity(Gravity.CENTER)
            } else {
                // The width leaves room for the image column and its spacings, and the text is
                // left-aligned next to the image.
                container?.measure(
                        MeasureSpec.makeMeasureSpec(
                                width - PromoDrawable.getImageSize() - PromoDimens.imageLeftSpacing - PromoDimens.imageTextSpacing - PromoDimens.minPadding,
                                MeasureSpec.AT_MOST
                        ),
                        MeasureSpec.makeMeasureSpec(height - PromoDimens.minPadding * 2, MeasureSpec.AT_MOST)
                )

                setGravity(Gravity.LEFT)
            }
        } else {
            if (isVertical) {

                container?.measure(
                        MeasureSpec.makeMeasureSpec(width - PromoDimens.getSidePadding(width) * 2, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(height - PromoDimens.minPadding * 2, MeasureSpec.UNSPECIFIED)
                )

                setGravity(Gravity.CENTER)
            } else {
                // In normal portrait, the height is capped by PromoDimens.getItemWidth of the full
                // height.
                container?.measure(
                        MeasureSpec.makeMeasureSpec(width - PromoDimens.minPadding * 2, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(PromoDimens.getItemWidth(height), MeasureSpec.AT_MOST)
                )

                setGravity(Gravity.CENTER)
            }
        }

        // The spec sizes are taken whatever the MeasureSpec mode is, so this view always fills
        // what the parent offers.
        setMeasuredDimension(width, height)
    }

    /**
     * This sets both layout gravity and text gravity for the title and message, and only layout
     * gravity for the button container. It expects all three to sit in LinearLayout parents, and
     * it requests layout so the change applies.
     */
    private fun setGravity(gravity: Int) {
        title?.let {
            val params = it.layoutParams as LinearLayout.LayoutParams
            params.gravity = gravity
            it.layoutParams = params
            it.gravity = gravity
        }

        message?.let {
            val params = it.layoutParams as LinearLayout.LayoutParams
            params.gravity = gravity
            it.layoutParams = params
            it.gravity = gravity
        }

        blockButtonContainer?.let {
            val params = it.layoutParams as LinearLayout.LayoutParams
            params.gravity = gravity
            it.layoutParams = params
        }

        requestLayout()
    }
}
