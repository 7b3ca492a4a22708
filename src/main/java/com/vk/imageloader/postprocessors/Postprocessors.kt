package com.vk.imageloader.postprocessors

import com.facebook.imagepipeline.request.Postprocessor
import com.vk.core.util.Screen

/**
 * Shared postprocessors of image views.
 */
object Postprocessors {
    /**
     * An owner's photo stretched over a whole card as its background (an article without a
     * cover): blurred like the call screen's peer photo; the card lays its own scrim over it.
     */
    @JvmField
    val OWNER_PHOTO: Postprocessor = BlurPostprocessor(Screen.dp(10), 0)
}
