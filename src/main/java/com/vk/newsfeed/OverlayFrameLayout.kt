/*
 * Frame layout that, when drawOverlay is set, fills its area with one of two fixed colours chosen
 * by even.
 */
package com.vk.newsfeed

import android.content.Context
import android.graphics.Canvas
import android.widget.FrameLayout

class OverlayFrameLayout(context: Context) : FrameLayout(context) {

    var even = false
    var drawOverlay = false

    companion object {
        private const val OVERLAY_COLOR_EVEN = -2136294656
        private const val OVERLAY_COLOR_ODD = -2136342341
    }

    override fun dispatchDraw(canvas: Canvas?) {
        // The children draw first, so the fill covers them.
        super.dispatchDraw(canvas)
        if (drawOverlay) {
            val color = if (even) OVERLAY_COLOR_EVEN else OVERLAY_COLOR_ODD
            canvas?.drawColor(color)
        }
    }
}
