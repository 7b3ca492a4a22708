/*
 * Base for the promo drawables: the constructor decodes the subclass's icon bitmap, parses its two
 * color strings and builds an oval PaintDrawable filled with a diagonal gradient between them.
 * Subclasses implement draw from the helpers here: drawIcon and drawScaled size that oval from the
 * bounds that placeAt sets, and drawBitmapSquare and drawBitmapRect stretch a bitmap into a
 * centred rect. setIconAlpha fades the oval and icon paint together.
 */
package com.vk.discover.promo.drawables

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.graphics.drawable.PaintDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.support.annotation.DrawableRes
import com.vk.discover.promo.ImageState

abstract class PromoDrawable(context: Context) : Drawable() {

    companion object {
        /**
         * Size range in px for the drawable's bounds; drawScaled and MenuPromoDrawable interpolate
         * between these two.
         */
        val minSize = me.brasavel.appkit.utils.Dimens.dp(72F)
        val maxSize = me.brasavel.appkit.utils.Dimens.dp(236F)

        /** The size of the expanded (focused) image, which the promo layouts make room for. */
        fun getImageSize() = maxSize
    }

    class Icon(val bitmap: Bitmap, val startColor: Int, val endColor: Int)

    private val midSize = me.brasavel.appkit.utils.Dimens.dp(180F)

    var state = ImageState.STATE_NOT_ACTIVE

    val icon: Icon
    private val ovalDrawable: PaintDrawable
    private val iconPaint: Paint
    private val paint: Paint
    private val destRect = Rect()

    //region drawable properties
    @get:DrawableRes abstract val iconRes: Int
    /**
     * These three are read in the base constructor before subclass initialisation, so overrides
     * must return constants and not depend on subclass fields; a color string Color.parseColor
     * cannot parse makes construction throw.
     */
    abstract val startColor: String
    abstract val endColor: String
    //endregion

    val isActive: Boolean
        get() = state != ImageState.STATE_NOT_ACTIVE

    fun updateState(state: ImageState) {
        this.state = state
    }

    init {
        icon = Icon(
                BitmapFactory.decodeResource(context.resources, iconRes),
                Color.parseColor(startColor),
                Color.parseColor(endColor))
        paint = Paint().apply {
            color = Color.BLACK
            style = Paint.Style.FILL
            isAntiAlias = true
            isFilterBitmap = true
        }
        iconPaint = Paint().apply {
            isAntiAlias = true
        }
        // The factory receives the oval's width and height on each bounds change, so the gradient
        // is rebuilt to fit every new size.
        val shader = GradientFactory(icon.startColor, icon.endColor)
        ovalDrawable = PaintDrawable().apply {
            shape = OvalShape()
            setShaderFactory(shader)
        }
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    private var currentAlpha = 255
    fun resetAlpha() {
        setIconAlpha(255)
    }

    /**
     * Skips work when the alpha is unchanged; it touches only the oval and the icon paint, and
     * does not invalidate, so the change shows at the next draw.
     */
    fun setIconAlpha(alpha: Int) {
        if (alpha == currentAlpha) {
            return
        }
        currentAlpha = alpha
        iconPaint.alpha = alpha
        ovalDrawable.alpha = alpha
    }

    fun drawIcon(canvas: Canvas) {
        drawIcon(canvas, icon.bitmap)
    }

    /**
     * The oval spans the smaller bound while the bitmap keeps its own pixel size, centred by
     * integer halving of its width and height.
     */
    fun drawIcon(canvas: Canvas, icon: Bitmap) {
        val size = Math.min(bounds.width(), bounds.height())
        val centerX = bounds.centerX()
        val centerY = bounds.centerY()
        drawOval(canvas, size.toFloat(), centerX, centerY)
        canvas.drawBitmap(
                icon,
                centerX.toFloat() - icon.width / 2,
                centerY.toFloat() - icon.height / 2,
                iconPaint)
    }

    // Maps size from the minSize..maxSize range onto an oval of minSize..midSize
    fun drawScaled(canvas: Canvas, size: Int, centerX: Int, centerY: Int) {
        // With minSize 72 dp, maxSize 236 dp and midSize 180 dp, a size of 154 dp gives relative
        // 0.5 and an oval of 72 + 108 × 0.5 = 126 dp; relative is not clamped.
        val relative = (size - minSize).toFloat() / (maxSize - minSize)
        val scaledSize = minSize + (midSize - minSize) * relative
        drawOval(canvas, scaledSize, centerX, centerY)
    }

    private fun drawOval(canvas: Canvas, size: Float, centerX: Int, centerY: Int) {
        val rad = size / 2f
        // Edges are truncated to Int, e.g. centre 100 and size 51 give rad 25.5, left 74 and right
        // 125.
        val left = (centerX - rad).toInt()
        val top = (centerY - rad).toInt()
        val right = (centerX + rad).toInt()
        val bottom = (centerY + rad).toInt()
        ovalDrawable.setBounds(left, top, right, bottom)
        ovalDrawable.draw(canvas)
    }

    fun drawBitmapSquare(canvas: Canvas, bitmap: Bitmap, centerX: Int, centerY: Int, width: Float) {
        drawBitmapRect(canvas, bitmap, centerX, centerY, width, width)
    }

    fun drawBitmapRect(canvas: Canvas, bitmap: Bitmap, centerX: Int, centerY: Int, width: Float, height: Float) {
        // Sizes are truncated before halving, so a width of 171.6 gives a 170 px rect; the bitmap
        // is stretched into it with no Paint, so setIconAlpha does not fade it.
        val halfWidth = width.toInt() / 2
        val halfHeight = height.toInt() / 2
        destRect.set(
                centerX - halfWidth,
                centerY - halfHeight,
                centerX + halfWidth,
                centerY + halfHeight)
        canvas.drawBitmap(bitmap, null, destRect, null)
    }

    fun placeAt(center: PointF, size: Int) {
        // Integer halving before the float offset, e.g. centre (100.5, 200.5) with size 80 gives
        // bounds 60, 160, 140, 240.
        val halfSize = size / 2
        setBounds(
                (center.x - halfSize).toInt(),
                (center.y - halfSize).toInt(),
                (center.x + halfSize).toInt(),
                (center.y + halfSize).toInt())
    }

    private class GradientFactory(
            private val startColor: Int,
            private val endColor: Int)
        : ShapeDrawable.ShaderFactory() {

        /**
         * Coordinates are in the shape's local space, so the gradient runs from the oval's
         * top-left corner to its bottom-right.
         */
        override fun resize(width: Int, height: Int): Shader {
            return LinearGradient(
                    0f, 0f,
                    width.toFloat(), height.toFloat(),
                    startColor,
                    endColor,
                    Shader.TileMode.CLAMP)
        }

    }

    //region standard drawable implementation
    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }
    //endregion
}
