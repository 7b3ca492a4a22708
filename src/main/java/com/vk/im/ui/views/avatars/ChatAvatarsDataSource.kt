/*
 * Builds one circular group-chat avatar from up to four images with the Fresco pipeline. The
 * companion factory turns the URL hashes, size and divider width into a memory-cache key. The
 * constructor either reuses a bitmap already cached under that key, or fetches every image,
 * composes them on one background thread and caches the result. Composition paints an opaque
 * circle, clears the divider strips, then draws each bitmap with SRC_IN so that only the circle's
 * remaining pixels take color.
 */
package com.vk.im.ui.views.avatars

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import com.facebook.cache.common.SimpleCacheKey
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.AbstractDataSource
import com.facebook.datasource.BaseDataSubscriber
import com.facebook.datasource.DataSource
import com.facebook.datasource.SimpleDataSource
import com.facebook.imagepipeline.datasource.ListDataSource
import com.facebook.imagepipeline.image.CloseableBitmap
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.image.CloseableStaticBitmap
import com.facebook.imagepipeline.image.ImmutableQualityInfo
import com.facebook.imagepipeline.request.ImageRequest
import com.vk.core.util.ThreadLocalProviders.threadLocalOf
import com.vk.im.engine.models.Image
import com.facebook.drawee.backends.pipeline.Fresco
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The constructor is private, so instances come only from createDataSource, which builds the key
 * the cache lookup depends on.
 */
class ChatAvatarsDataSource private constructor(
        images: List<Image>,
        key: String,
        private val size: Int,
        private val dividerWidth: Int
) : AbstractDataSource<CloseableReference<CloseableImage>>() {

    /**
     * Either a SimpleDataSource already holding the cached bitmap, or the ListDataSource that
     * waits for all fetches.
     */
    private val pipelineDataSource: DataSource<*>

    override fun isFinished(): Boolean {
        // Finished only when both this source and the underlying fetch source have finished.
        return super.isFinished() && pipelineDataSource.isFinished()
    }

    init {
        val imagePipeline = Fresco.getImagePipeline()
        val memoryCache = imagePipeline.bitmapMemoryCache
        val cacheKey = SimpleCacheKey(key)
        val composed = memoryCache[cacheKey]
        // A cached reference that is no longer valid cannot be drawn, so it is treated as a cache
        // miss.
        if (composed != null && composed.isValid) {
            // Already composed avatar found in the memory cache
            val simpleDataSource = SimpleDataSource.create<CloseableReference<CloseableImage>>()
            pipelineDataSource = simpleDataSource
            // The inner source and this source get the same cached reference, and it is marked as
            // the final result.
            simpleDataSource.setResult(composed)
            setResult(composed, true)
        } else {
            // The list source delivers its result only after every fetch succeeds, with the
            // results in the same order as images.
            pipelineDataSource = ListDataSource.create(*makeDataSources(images))
            (pipelineDataSource as ListDataSource<CloseableImage>).subscribe(object : BaseDataSubscriber<List<CloseableReference<CloseableImage>>>() {
                override fun onNewResultImpl(dataSource: DataSource<List<CloseableReference<CloseableImage>>>) {
                    // This runs on the single composer thread. A null result from an empty list or
                    // a failed allocation is still delivered as the final result, not as a
                    // failure.
                    val composed = composeAvatars(dataSource.result)
                    if (composed != null) {
                        // cache() hands back a reference the caller owns; it is closed at once
                        // because only the cache entry is kept.
                        CloseableReference.closeSafely(memoryCache.cache(cacheKey, composed))
                    }
                    setResult(composed, true)
                }

                override fun onFailureImpl(dataSource: DataSource<List<CloseableReference<CloseableImage>>>) {
                    setFailure(dataSource.failureCause)
                }
            }, executor)
        }
    }

    /**
     * With exactly one image, its reference is returned as is and ownership passes to the result.
     * With more images, only the first four are drawn.
     */
    private fun composeAvatars(list: List<CloseableReference<CloseableImage>>?): CloseableReference<CloseableImage>? {
        if (list == null || list.isEmpty()) return null
        if (list.size == 1) return list[0]

        val bitmapFactory = Fresco.getImagePipelineFactory().platformBitmapFactory
        val composed = try {
            // If the bitmap cannot be allocated, the result is null rather than a failure.
            bitmapFactory.createBitmap(size, size)
        } catch (e: Exception) {
            return null
        }
        try {
            val bitmap = composed.get()
            val canvas = Canvas(bitmap)
            val count = Math.min(list.size, 4)

            // The opaque circle sets the mask: later SRC_IN draws keep color only where this
            // circle left pixels.
            canvas.drawCircle(size.toFloat() / 2, size.toFloat() / 2, size.toFloat() / 2, circleMaskPaint)

            // Example: size 101 and divider 3 give center = round(50.5) = 51, left half 2 and
            // right half 1, so the vertical strip spans x 49..52 and edge is 102.
            val center = Math.round(size / 2.0f).toFloat()
            val leftDividerWidth = Math.round(dividerWidth / 2.0f)
            val rightDividerWidth = dividerWidth - leftDividerWidth
            val dividerLeft = center - leftDividerWidth
            val dividerRight = center + rightDividerWidth
            val edge = 2.0f * center
            canvas.drawRect(dividerLeft, 0f, dividerRight, edge, clearPaint) // clear center divider
            when (count) {
                // With three images, the horizontal strip crosses only the right half, splitting
                // the right column into two cells. With four, it crosses the full width to make
                // quadrants.
                3 -> canvas.drawRect(dividerLeft, dividerLeft, edge, dividerRight, clearPaint)
                4 -> {
                    canvas.drawRect(0f, dividerLeft, edge, dividerRight, clearPaint)
                }
            }
            drawAvatars(canvas, list)
            // The static bitmap holds its own clone of the reference, so closing composed in
            // finally leaves the result usable.
            val resource: CloseableImage = CloseableStaticBitmap(composed, ImmutableQualityInfo.FULL_QUALITY, 0)
            return CloseableReference.of(resource)
        } finally {
            CloseableReference.closeSafely(composed)
        }
    }

    /**
     * Draws each of the first count images into its cell and closes every reference it visits,
     * whether or not it is a bitmap.
     */
    private fun drawAvatars(canvas: Canvas, list: List<CloseableReference<CloseableImage>>): Int {
        val count = Math.min(list.size, 4)
        for (i in 0 until count) {
            val ref = list[i]
            try {
                val closeable = ref.get()
                if (closeable is CloseableBitmap) {
                    val src = srcRect
                    val dst = dstRect
                    val bitmap = closeable.underlyingBitmap
                    val w = bitmap.width
                    val h = bitmap.height
                    val leftDividerWidth = Math.round(dividerWidth / 2.0f)
                    val rightDividerWidth = dividerWidth - leftDividerWidth
                    // The cell edges on either side of the divider. Integer halving here can
                    // differ by a pixel from the rounded center used for the cleared strips.
                    val left = size / 2 - leftDividerWidth
                    val right = size / 2 + rightDividerWidth
                    when (count) {
                        2 -> {
                            if (i == 0) {
                                // The indexed assignment is Rect.set(left, top, right, bottom).
                                dst[0, 0, left] = size
                                // A half-width cell shows the middle half of the source. For
                                // example, w = 200 gives columns 50..150 at full height.
                                src[w / 4, 0, w / 4 * 3] = h
                            } else {
                                dst[right, 0, size] = size
                                src[w / 4, 0, w / 4 * 3] = h
                            }
                        }
                        3 -> {
                            if (i == 0) {
                                dst[0, 0, left] = size
                                src[w / 4, 0, w / 4 * 3] = h
                            } else if (i == 1) {
                                // For three images, image 1 fills the top-right cell and image 2
                                // the bottom-right cell, each scaled from the full source.
                                dst[right, 0, size] = left
                                src[0, 0, w] = h
                            } else {
                                dst[right, right, size] = size
                                src[0, 0, w] = h
                            }
                        }
                        4 -> {
                            if (i == 0) {
                                // For four images, the quadrants are filled in the order top-left,
                                // top-right, bottom-left, bottom-right.
                                dst[0, 0, left] = left
                                src[0, 0, w] = h
                            } else if (i == 1) {
                                dst[right, 0, size] = left
                                src[0, 0, w] = h
                            } else if (i == 2) {
                                dst[0, right, left] = size
                                src[0, 0, w] = h
                            } else {
                                dst[right, right, size] = size
                                src[0, 0, w] = h
                            }
                        }
                    }
                    // SRC_IN keeps the cleared divider strips and the area outside the circle
                    // transparent.
                    canvas.drawBitmap(bitmap, src, dst, maskPaint)
                }
            } finally {
                CloseableReference.closeSafely(ref)
            }
        }
        return count
    }

    companion object ChatAvatarsFactory {
        private const val URI_SCHEME = "avatars"
        private const val URI_AUTHORITY_CHAT = "chat"
        /**
         * Compositions run one at a time on this thread, which also reuses the per-thread rects
         * below.
         */
        private val executor: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "im-make-chat-avatars-thread") }
        /**
         * One Rect per thread is reused for every draw instead of being allocated each time.
         */
        private val srcRectPool = threadLocalOf { Rect() }
        private val srcRect: Rect
            get() = srcRectPool.get()
        private val dstRectPool = threadLocalOf { Rect() }
        private val dstRect: Rect
            get() = dstRectPool.get()
        /**
         * Cleared at the start of each createDataSource, so a reused builder carries no earlier
         * key.
         */
        private val stringBuilderPool = threadLocalOf { StringBuilder() }
        private val maskPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN) }
        private val circleMaskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
        /**
         * CLEAR mode erases pixels to transparent whatever the paint color is.
         */
        private val clearPaint = Paint().apply {
            color = Color.BLACK
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }

        fun createDataSource(avatars: List<Image>, size: Int, dividerWidth: Int): DataSource<CloseableReference<CloseableImage>> {
            val strBuilder = stringBuilderPool.get()
            strBuilder.setLength(0)
            strBuilder.append(URI_SCHEME).append("://").append(URI_AUTHORITY_CHAT).append("?")
            for ((index, avatar) in avatars.withIndex()) {
                strBuilder.append("user_avatar_hash_").append(index).append("=").append(avatar.url.hashCode()).append("&")
            }
            strBuilder.append("size=").append(size).append("&").append("divider=").append(dividerWidth)
            val key = strBuilder.toString()

            return ChatAvatarsDataSource(avatars, key, size, dividerWidth)
        }

        private fun makeDataSources(avatars: List<Image>): Array<DataSource<CloseableReference<CloseableImage>>> {
            return avatars.map {
                // FULL_FETCH lets the pipeline go past its caches to load and decode the image.
                val request = ImageRequest.fromUri(it.url)
                Fresco.getImagePipeline().fetchDecodedImage(request, null, ImageRequest.RequestLevel.FULL_FETCH)
            }.toTypedArray()
        }
    }

}
