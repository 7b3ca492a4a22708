package com.vk.voip

import android.graphics.Bitmap
import android.graphics.RectF
import com.facebook.common.references.CloseableReference
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory
import com.facebook.imagepipeline.request.BasePostprocessor

/**
 * Cuts a part out of the loaded photo; the rect is in fractions of the photo's width and height.
 */
class CropPostprocessor(private val rect: RectF) : BasePostprocessor() {
    override fun process(source: Bitmap, bitmapFactory: PlatformBitmapFactory): CloseableReference<Bitmap> {
        val x = (rect.left * source.width).toInt().coerceIn(0, source.width - 1)
        val y = (rect.top * source.height).toInt().coerceIn(0, source.height - 1)
        val w = (rect.width() * source.width).toInt().coerceIn(1, source.width - x)
        val h = (rect.height() * source.height).toInt().coerceIn(1, source.height - y)
        return bitmapFactory.createBitmap(source, x, y, w, h)
    }

    override fun getName() = "CropPostprocessor"
}
