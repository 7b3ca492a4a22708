/*
 * Positions a carousel child, found by id after inflation, on top of normal RelativeLayout layout.
 * onMeasure hides the carousel when the size is at or below PromoDimens thresholds for the current
 * orientation, and onLayout skips those same sizes. Otherwise onLayout places the carousel full
 * width and one image tall. In landscape it is centered vertically; in portrait it starts at
 * PromoDimens.getCardWidth of the height. Until onFinishInflate runs, or if the id is missing,
 * none of this has an effect.
 */
package com.vk.discover.promo

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.vk.discover.promo.drawables.PromoDrawable
import sova.x.R

class FlexibleContainerLayout : RelativeLayout {
    private var carouselView: OutputView? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()

        carouselView = findViewById(R.id.carouselView)
    }

    override fun onLayout(isChanged: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The super call runs first so the other children get normal positions; the carousel's
        // position is then overwritten.
        super.onLayout(isChanged, left, top, right, bottom)

        // Edit mode, as in the layout preview, keeps plain RelativeLayout behavior.
        if (isInEditMode) return

        val orientation = resources.configuration.orientation

        val containerWidth = right - left
        val containerHeight = bottom - top

        val minHeight = PromoDimens.getMinHeight(orientation)
        val minWidth = PromoDimens.getMinWidth(orientation)

        // These are the same size checks that made onMeasure hide the carousel, so a hidden
        // carousel is never placed.
        if (containerWidth <= minHeight || containerHeight <= minWidth) return

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // For example, a height of 600 with an image size of 200 gives a top of 300 − 100 =
            // 200, so the carousel spans 200 to 400.
            val carouselTop = containerHeight / 2 - PromoDrawable.getImageSize() / 2
            val carouselView = carouselView ?: return
            carouselView.layout(0, carouselTop, containerWidth, carouselTop + PromoDrawable.getImageSize())
        } else {
            // In portrait the carousel's top edge is derived from the container height through the
            // card width, not centered.
            val bottomY = PromoDimens.getCardWidth(containerHeight)
            if (carouselView == null) return
            carouselView?.layout(0, bottomY, containerWidth, bottomY + PromoDrawable.getImageSize())
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        if (isInEditMode) return

        val containerWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val containerHeight = View.MeasureSpec.getSize(heightMeasureSpec)

        val orientation = resources.configuration.orientation

        val minHeight = PromoDimens.getMinHeight(orientation)
        val minWidth = PromoDimens.getMinWidth(orientation)

        // Visibility is set again on every measure pass, so the carousel reappears once the
        // container grows past the thresholds.
        if (containerWidth <= minHeight || containerHeight <= minWidth) {
            setCarouselVisible(false)
        } else {
            setCarouselVisible(true)
        }
    }

    private fun setCarouselVisible(isVisible: Boolean) {
        carouselView?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }
}
