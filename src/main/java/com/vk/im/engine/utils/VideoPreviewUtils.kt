package com.vk.im.engine.utils

import com.vk.im.engine.models.VideoPreview

/** Picks video previews of a document. */
object VideoPreviewUtils {
    /** The preview with the largest area; the list must not be empty. */
    @JvmStatic
    fun findLargest(previews: List<VideoPreview>): VideoPreview = previews.maxByOrNull { it.width * it.height }!!
}
