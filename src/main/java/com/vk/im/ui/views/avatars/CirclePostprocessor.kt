/*
 * A Fresco postprocessor that paints the source bitmap into the destination as a filled circle
 * through a BitmapShader on a per-thread paint. Its fixed cache key lets the pipeline cache the
 * processed results.
 */
package com.vk.im.ui.views.avatars

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.facebook.cache.common.CacheKey
import com.facebook.cache.common.SimpleCacheKey
import com.facebook.imagepipeline.request.BasePostprocessor
import com.vk.core.util.ThreadLocalProviders.threadLocalOf

object CirclePostprocessor : BasePostprocessor() {
    private val cacheKey = SimpleCacheKey("CirclePostprocessor")
    private val circlePaintHolder = threadLocalOf { Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG) }
    private val circlePaint: Paint
        get() = circlePaintHolder.get()

    override fun process(dest: Bitmap, source: Bitmap) {
        circlePaint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val canvas = Canvas(dest)
        // Both center and radius come from the source width, so a non-square source is cut to a
        // circle of that width.
        val radius = source.width / 2f
        canvas.drawCircle(radius, radius, radius, circlePaint)
    }

    override fun getPostprocessorCacheKey(): CacheKey = cacheKey

    override fun getName(): String = "CirclePostprocessor"
}
