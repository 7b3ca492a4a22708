/*
 * Drawable that paints a bitmap inside a rounded rectangle, plus a factory for the Fresco image
 * pipeline that wraps static bitmaps in it. The factory turns each supported image into a
 * RoundedBitmapDrawable over its underlying bitmap with the given corner radius, and returns null
 * for other image types.
 */
package com.vk.poll.views

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import com.facebook.imagepipeline.drawable.DrawableFactory
import com.facebook.imagepipeline.image.CloseableImage

class RoundedBitmapDrawable(private val bitmap: Bitmap, private val cornerRadius: Float) : Drawable() {
    companion object {
        fun createDrawableFactory(cornerRadius: Int): DrawableFactory = object : DrawableFactory {
            override fun supportsImageType(image: CloseableImage) = image is com.facebook.imagepipeline.image.CloseableStaticBitmap

            override fun createDrawable(image: CloseableImage): Drawable? {
                if (image is com.facebook.imagepipeline.image.CloseableStaticBitmap) {
                    val bitmap = image.underlyingBitmap
                    return RoundedBitmapDrawable(bitmap, cornerRadius.toFloat())
                }
                return null
            }
        }
    }

    private val paint = Paint().apply {
        isAntiAlias = true
        // The shader maps bitmap pixels one to one from the canvas origin, so the image is not
        // scaled, and past its size it repeats.
        shader = BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
    }

    private val bounds = RectF()

    override fun draw(canvas: Canvas) {
        val width = getBounds().width().toFloat()
        val height = getBounds().height().toFloat()
        // The rectangle always starts at the origin and takes only the width and height of the
        // bounds.
        bounds.set(0f, 0f, width, height)
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.setAlpha(alpha)
    }

    override fun getOpacity(): Int {
        // Rounded corners leave transparent pixels, so the drawable reports itself as translucent.
        return PixelFormat.TRANSLUCENT
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.setColorFilter(colorFilter)
    }
}
