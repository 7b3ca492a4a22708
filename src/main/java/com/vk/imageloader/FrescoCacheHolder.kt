package com.vk.imageloader

import android.content.Context

/**
 * All members are synchronized on this object, so initialization and cache lookups never run
 * concurrently.
 */
object FrescoCacheHolder {

    @Synchronized
    fun initialize(context: Context, config: com.facebook.imagepipeline.d.h) {
        initialize(context, config, null)
    }

    @Synchronized
    private fun initialize(context: Context, config: com.facebook.imagepipeline.d.h, listener: com.facebook.drawee.a.a.a?) {
        com.facebook.drawee.a.a.b.a(context, config, null)
    }

    @get:Synchronized
    val encodedCache: com.facebook.drawee.a.a.d?
        get() = com.facebook.drawee.a.a.b.a()

    @get:Synchronized
    val bitmapMemoryCache: com.facebook.imagepipeline.d.j
        get() = com.facebook.drawee.a.a.b.b()

    @get:Synchronized
    val diskCache: com.facebook.imagepipeline.d.g
        get() = com.facebook.drawee.a.a.b.c()
}
