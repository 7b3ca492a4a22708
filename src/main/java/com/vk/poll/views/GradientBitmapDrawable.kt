/*
 * Builds a drawable that shows a bitmap center-cropped into a target area and passed through a
 * multiplying colour filter. Over the lower part it lays a vertical gradient of one colour, and it
 * clips everything to a rounded rectangle. setBounds must run before draw, because it computes the
 * crop rectangles, the clip path and the gradient shader, which draw only reads. The companion
 * object plugs the drawable into a Fresco drawable factory for static bitmaps. It also picks which
 * poll image size to use for a given target.
 */
package com.vk.poll.views

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LightingColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import com.vk.dto.common.ImageSize
import com.vk.poll.entities.PhotoPoll
import kotlin.math.abs

class GradientBitmapDrawable(private val bitmap: Bitmap,
                             private val gradientColor: Int,
                             private val targetWidth: Int,
                             private val targetHeight: Int,
                             private val cornerRadius: Int) : Drawable() {

    private val paint: Paint = Paint()
    private var shader: Shader? = null
    private val colorFilter: LightingColorFilter = LightingColorFilter(0xff999999.toInt(), 0xff000000.toInt())
    private val srcRect: Rect = Rect()
    private val dstRect: Rect = Rect()
    private val clipRect: RectF = RectF()
    private val clipPath: Path = Path()

    /**
     * Holds -1 until setBounds computes it, as do offsetY and scale.
     */
    private var offsetX: Float = -1f
    private var offsetY: Float = -1f
    private var scale: Float = -1f

    init {
        paint.isAntiAlias = true
        paint.color = Color.TRANSPARENT
    }

    override fun draw(canvas: Canvas) {
        canvas.clipPath(clipPath)
        canvas.drawRect(srcRect, paint)

        // Clears the gradient shader left from the previous frame so that the bitmap is drawn
        // without it.
        paint.setShader(null)
        paint.colorFilter = colorFilter
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint)

        // The shader is null until setBounds has run, and then no gradient is drawn. The paint
        // still carries the colour filter here, so the gradient colours also pass through it.
        shader?.let {
            paint.setShader(it)
            canvas.drawRoundRect(clipRect, cornerRadius.toFloat(), cornerRadius.toFloat(), paint)
        }
    }

    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        super.setBounds(left, top, right, bottom)

        val dw = bounds.width().toFloat()
        val dh = bounds.height().toFloat()

        // A non-positive target width means the drawable's own width is used
        val drawableWidth = when  (targetWidth) {
                in Int.MIN_VALUE..0 -> dw
                else -> targetWidth.toFloat()
            }
        // Center-crop the bitmap into the target area
        scale = Math.min(bitmap.width.toFloat() / drawableWidth, bitmap.height.toFloat() / targetHeight.toFloat())
        // Example: a 1000x500 bitmap in a 400x400 target gives scale min(2.5, 1.25) = 1.25,
        // offsetX (1000 - 500) / 2 = 250 and offsetY 0. srcRect becomes (250, 0, 750, 500), the
        // central square, which is drawn into dstRect (0, 0, 400, 400).
        offsetX = (bitmap.width.toFloat() - scale * drawableWidth) / 2f
        offsetY =  (bitmap.height.toFloat() - scale * targetHeight) / 2f

        srcRect.set(offsetX.toInt(), offsetY.toInt(), (offsetX + scale * drawableWidth).toInt(), (offsetY + scale * targetHeight).toInt())
        // Uses the origin rather than bounds.left and bounds.top, and the clip path below does the
        // same.
        dstRect.set(0, 0, drawableWidth.toInt(), targetHeight)

        clipPath.reset()
        clipRect.set(0f, 0f, dw, dh)
        clipPath.addRoundRect(clipRect, cornerRadius.toFloat(), cornerRadius.toFloat(), Path.Direction.CW)

        val colors = intArrayOf(Color.TRANSPARENT, gradientColor, gradientColor)
        // Stops are fractions of the full bounds height: transparent down to 66% of targetHeight,
        // then full gradientColor from targetHeight to the bottom. Example: targetHeight 300 in
        // bounds 400 high gives stops 0.495, 0.75 and 1, so the fade runs from y 198 to y 300.
        val positions = floatArrayOf(targetHeight.toFloat() * 0.66f / dh, targetHeight.toFloat() / dh, 1f)
        shader = LinearGradient(dw / 2f, 0f, dw / 2f, dh, colors, positions, Shader.TileMode.CLAMP)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(cf: ColorFilter?) {
        paint.colorFilter = cf
    }

    override fun getOpacity(): Int {
        return PixelFormat.UNKNOWN
    }

    companion object {

        /**
         * The factory accepts only static bitmaps and wraps each one's underlying bitmap. The
         * drawable keeps that bitmap but not the CloseableImage that holds it.
         */
        fun createBitmapProcessorFactory(gradientColor: Int, targetWidth: Int, targetHeight: Int, cornerRadius: Int): com.facebook.imagepipeline.drawable.DrawableFactory {
            return object : com.facebook.imagepipeline.drawable.DrawableFactory {
                override fun supportsImageType(image: com.facebook.imagepipeline.image.CloseableImage): Boolean {
                    return image is com.facebook.imagepipeline.image.CloseableStaticBitmap
                }

                override fun createDrawable(image: com.facebook.imagepipeline.image.CloseableImage): Drawable? {
                    return if (image is com.facebook.imagepipeline.image.CloseableStaticBitmap) {
                        val bitmap = image.underlyingBitmap
                        GradientBitmapDrawable(bitmap, gradientColor, targetWidth, targetHeight, cornerRadius)
                    } else {
                        null
                    }
                }
            }
        }

        // Picks the image, at least as large as the target, whose aspect ratio is closest to the target's
        fun findClosestImageSize(poll: PhotoPoll, targetWidth: Int, targetHeight: Int): ImageSize {
            // When two images are equally close, the earlier one wins, because the fold replaces r
            // only when r's difference is strictly larger. If no image is large enough, the first
            // image is returned, and an empty list throws. Example: for a 400x200 target (aspect
            // 2), 800x400 (difference 0) beats 1200x400 (difference 1).
            val ideaAspect = targetWidth.toFloat() / targetHeight
            return poll.images
                    .filter { targetWidth <= it.width && targetHeight <= it.height }
                    .fold<ImageSize, ImageSize?>(null) { r: ImageSize?, s: ImageSize ->
                        val rAspect = r?.run { abs(width.toFloat() / height - ideaAspect) } ?: Float.MAX_VALUE
                        val sAspect = abs(s.width.toFloat() / s.height - ideaAspect)
                        if (r == null || rAspect.compareTo(sAspect) > 0) s else r
                    } ?: poll.images[0]
        }
    }
}
