package com.vk.core.util

import com.vk.imageloader.ImageLoader

/** Memory housekeeping around heavy bitmap work. */
object Profiler {

    /** Frees what can be freed (the image memory caches) before a retry after running out of memory. */
    fun releaseMemory() {
        ImageLoader.clearMemory()
        System.gc()
    }
}
