/*
 * Receives the reset, error and loaded-composition events of one sticker animation load.
 */
package com.vk.im.ui.views.sticker

import com.airbnb.lottie.LottieComposition

interface StickerAnimationCallback {
    fun onReset()
    fun onError(message: String)
    fun onComposition(composition: LottieComposition)
}
