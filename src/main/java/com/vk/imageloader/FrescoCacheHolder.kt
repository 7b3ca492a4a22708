/*
 * Wraps Fresco's static setup and accessors in one singleton whose methods all share a single
 * lock. The getters return a new drawee controller builder, the pipeline factory and the image
 * pipeline. Each getter goes straight to Fresco's global state, so initialize is meant to run
 * before any of them.
 */
package com.vk.imageloader

import android.content.Context

object FrescoCacheHolder {

    @Synchronized
    fun initialize(context: Context, config: com.facebook.imagepipeline.core.ImagePipelineConfig) {
        // Passes a null DraweeConfig, so Fresco uses its default drawee settings.
        initialize(context, config, null)
    }

    @Synchronized
    private fun initialize(context: Context, config: com.facebook.imagepipeline.core.ImagePipelineConfig, listener: com.facebook.drawee.backends.pipeline.DraweeConfig?) {
        com.facebook.drawee.backends.pipeline.Fresco.initialize(context, config, listener)
    }

    @get:Synchronized
    val encodedCache: com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder
        get() = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()

    @get:Synchronized
    val bitmapMemoryCache: com.facebook.imagepipeline.core.ImagePipelineFactory
        get() = com.facebook.drawee.backends.pipeline.Fresco.getImagePipelineFactory()

    @get:Synchronized
    val diskCache: com.facebook.imagepipeline.core.ImagePipeline
        get() = com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline()
}
