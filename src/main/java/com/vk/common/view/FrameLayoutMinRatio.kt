/*
 * A FrameLayout whose minimum height is its width divided by ratio. A ratio of 0 leaves the
 * minimum height unchanged, and setting ratio requests a new layout.
 */
package com.vk.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class FrameLayoutMinRatio : FrameLayout {
    var ratio: Float = 0f
        set(value) {
            field = value
            requestLayout()
        }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (ratio != 0f)
            // Example: a width spec of 1080 with ratio 1.5 gives a minimum height of 720.
            minimumHeight = (View.MeasureSpec.getSize(widthMeasureSpec) / ratio).toInt()

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
