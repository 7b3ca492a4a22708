package com.vk.core.util

import com.vk.imageloader.ImageLoader

/** Memory housekeeping around heavy bitmap work. */
object Profiler {

    /** Called before heavy bitmap work (the photo editor's full-size save): frees the image memory caches first. */
    fun start() = releaseMemory()

    /** Frees what can be freed (the image memory caches) before a retry after running out of memory. */
    fun releaseMemory() {
        ImageLoader.clearMemory()
        System.gc()
    }
}
