/*
 * Draws a picture into an offscreen bitmap, optionally clipped to a shape with rounded top
 * corners. It then erases a strip along the bottom edge by tiling a mask bitmap across the width,
 * and copies the result onto the view's canvas. The constructor reads the radius and the mask
 * resource from styled attributes. loadImage must run, with layout params already set, before the
 * first onDraw, because it creates the buffer, its canvas, the mask and the scaled picture that
 * onDraw reads.
 */
package com.vk.music.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.support.annotation.DrawableRes
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.vk.core.util.Screen
import com.vk.music.promo.PromoImageCache
import sova.x.StyleableResources

class MusicPromoImageView : View {
    /**
     * Offscreen buffer sized either to the screen or to the exact layout size; onDraw composes
     * into it through tmpCanvas and then copies it at the view's origin.
     */
    private lateinit var tmpBitmap: Bitmap
    private lateinit var tmpCanvas: Canvas
    private lateinit var maskBitmap: Bitmap
    private var scaledBitmap: Bitmap? = null
    private var tileX: Int = 0
    /**
     * True when the layout size is not a fixed positive width and height, which makes the buffer
     * screen-sized.
     */
    private var fillParent = false
    private val roundRect = RectF()
    /**
     * Set on roundPaint before the picture is drawn, so the picture keeps only the pixels where
     * the rounded rectangle was painted.
     */
    private val srcInXfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

    private val clearPaint: Paint
    /**
     * Null when the radius is 0; the picture is then drawn unclipped with a null paint.
     */
    private val roundPaint: Paint?
    @DrawableRes
    private val placeholderRes: Int
    private var roundRadius: Int = 0

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(context, attrs, defStyle) {
        val array = context.theme.obtainStyledAttributes(attrs, StyleableResources.Styleable.MusicPromoView, defStyle, 0)
        try {
            // Attribute index 1 is the corner radius in pixels and index 0 the mask resource; both
            // default to 0.
            roundRadius = array.getDimensionPixelSize(1, 0)
            placeholderRes = array.getResourceId(0, 0)
        } finally {
            array.recycle()
        }
        clearPaint = Paint().apply {
            isAntiAlias = true
            // DST_OUT removes destination pixels wherever the mask is opaque, so tiles drawn with
            // this paint cut holes in the composed image.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        }
        roundPaint = if (roundRadius > 0) Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG) else null
    }

    fun loadImage(@DrawableRes resource: Int, cache: PromoImageCache) {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // This first pass fills only outWidth and outHeight, which give the aspect ratio without
        // allocating pixels.
        BitmapFactory.decodeResource(resources, resource, options)

        // The mask is keyed by placeholderRes, so views with the same attribute share one decoded
        // bitmap through the cache.
        var bitmap = cache.get(placeholderRes)
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(resources, placeholderRes)
            cache.put(placeholderRes, bitmap)
        }
        maskBitmap = bitmap

        fillParent =
                layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT || layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT ||
                        layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT || layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT ||
                        layoutParams.width == 0 || layoutParams.height == 0

        tmpBitmap = if (fillParent) {
            Bitmap.createBitmap(Screen.width(), Screen.height(), Bitmap.Config.ARGB_8888)
        } else {
            Bitmap.createBitmap(layoutParams.width, layoutParams.height, Bitmap.Config.ARGB_8888)
        }
        tmpCanvas = Canvas(tmpBitmap)

        // Example: a layout width of 720 and a 1080x540 source give an aspect ratio of 2.0 and an
        // imageHeight of 360.
        val imageWidth = if (layoutParams.width > 0) layoutParams.width else Screen.width()

        val aspectRatio = options.outWidth.toFloat() / options.outHeight.toFloat()
        val imageHeight = Math.ceil((imageWidth / aspectRatio).toDouble())

        val decodeOptions = BitmapFactory.Options()
        decodeOptions.inSampleSize = calculateSampleSize(options, imageWidth, imageHeight.toInt())
        val picture: Bitmap = BitmapFactory.decodeResource(resources, resource, decodeOptions)

        scaledBitmap = Bitmap.createScaledBitmap(picture, imageWidth, Math.ceil(imageHeight).toInt(), true)
        // createScaledBitmap can return the same instance when no resizing is needed, so the
        // decoded source is recycled only when a new bitmap was made.
        if (picture != scaledBitmap) {
            picture.recycle()
        }
    }

    override final fun setLayoutParams(params: ViewGroup.LayoutParams?) {
        super.setLayoutParams(params)
        // A wrap_content width is rejected as soon as it is set; a wrap_content height is still
        // accepted.
        if (params != null && params.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            throw IllegalArgumentException("wrap_content is not supported for width")
        }
    }

    override final fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Clears the reused buffer to transparent so the previous frame does not show through.
        tmpCanvas.drawColor(0)
        roundPaint?.let {
            it.xfermode = null
            // The bottom edge extends roundRadius past the view height, which puts the bottom
            // corners outside the visible area, so only the top corners appear rounded.
            roundRect[0f, 0f, width.toFloat()] = (height + roundRadius).toFloat()
            tmpCanvas.drawRoundRect(roundRect, roundRadius.toFloat(), roundRadius.toFloat(), it)
            it.xfermode = srcInXfermode
        }
        tmpCanvas.drawBitmap(scaledBitmap, 0f, 0f, roundPaint)
        tileX = 0
        while (tileX < width) {
            // Tiles start at x 0 and step by the mask width until they pass the view width, each
            // aligned to the bottom edge and shifted down one pixel; with a width of 720 and a
            // 300-wide mask, tiles go at 0, 300 and 600.
            tmpCanvas.drawBitmap(maskBitmap, tileX.toFloat(), (height - maskBitmap.height + 1).toFloat(), clearPaint)
            tileX += maskBitmap.width
        }
        canvas.drawBitmap(tmpBitmap, 0f, 0f, null)
    }

    companion object {
        private fun calculateSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            // Raw height and width of image
            val height = options.outHeight
            val width = options.outWidth
            // Returns 1 when no downsampling is needed. For a 4000x2000 source and a 720x360 request, the halves
            // divided by 4 are 500x250, and 250 is below 360, so 4 is returned.
            var inSampleSize = 1
            if (height > reqHeight || width > reqWidth) {
                // The loop tests the halves before it doubles, so the sampled decode stays no
                // smaller than reqWidth by reqHeight.
                val halfHeight = height / 2
                val halfWidth = width / 2

                // Calculate the largest sampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2
                }
            }

            return inSampleSize
        }
    }
}
