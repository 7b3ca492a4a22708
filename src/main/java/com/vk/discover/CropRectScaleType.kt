/*
 * Scales an image like a center crop, taking the larger of the two scales, then shifts the
 * overflowing side by the crop rect's center, used as a fraction of the overflow, or by 0.5 when
 * the crop rect is null.
 */
package com.vk.discover

import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import com.facebook.drawee.drawable.ScalingUtils

class CropRectScaleType(private val cropRect: RectF?) : ScalingUtils.AbstractScaleType() {

    override fun getTransformImpl(
        matrix: Matrix, rect: Rect, width: Int, height: Int, childWidth: Float, childHeight: Float,
        scale: Float, newScale: Float
    ) {
        var dx: Float
        var dy: Float
        var s = scale
        if (newScale > scale) {
            dx = rect.left + (rect.width() - width * newScale) * (cropRect?.centerX() ?: 0.5f)
            dy = rect.top.toFloat()
            s = newScale
        } else {
            dx = rect.left.toFloat()
            dy = rect.top + (rect.height() - height * scale) * (cropRect?.centerY() ?: 0.5f)
        }

        matrix.setScale(s, s)
        // Each offset is snapped to a whole pixel by adding 0.5 and truncating, so 3.6 becomes 4.
        matrix.postTranslate((dx + 0.5f).toInt().toFloat(), (dy + 0.5f).toInt().toFloat())
    }

    override fun toString() = "crop_rect"
}
