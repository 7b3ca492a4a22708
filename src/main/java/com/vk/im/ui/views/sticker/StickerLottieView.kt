/*
 * A Lottie view that plays sticker animations loaded through its own StickerController.
 * loadSticker wraps the caller's callback in ListenerWrapper, so a loaded composition is set on
 * the view and its drawable is shown before the caller is told. setAnimationLoader must run before
 * any animated sticker loads, because the controller's loader is lateinit. It also registers one
 * color-filter callback that reads the colorFilter field, which lets applyColorFilter and
 * clearAppliedColorFilter tint every layer.
 */
package com.vk.im.ui.views.sticker

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ColorFilter
import android.util.AttributeSet
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.SimpleLottieValueCallback
import com.vk.im.engine.internal.sticker.StickerAnimationLoader
import com.vk.im.engine.models.Sticker

class StickerLottieView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LottieAnimationView(context, attrs, defStyleAttr) {

    private val controller: StickerController = StickerController(this)

    /**
     * Cached from the first composition so it can be shown again after reset() removes the
     * drawable.
     */
    private var lottieDrawable: LottieDrawable? = null
    private var colorFilter: ColorFilter? = null

    // Attributes and style are not applied
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : this(context, null, 0)

    @SuppressLint("RestrictedApi")
    fun setAnimationLoader(loader: StickerAnimationLoader) {
        this.controller.loader = loader
        // The lambda reads the colorFilter field each time it is evaluated. Later applyColorFilter
        // or clearAppliedColorFilter calls change the value it returns without registering again.
        addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER, SimpleLottieValueCallback<ColorFilter> { colorFilter })
    }

    internal fun getSticker(): Sticker = controller.sticker

    fun loadSticker(sticker: Sticker, callback: StickerAnimationCallback) {
        controller.load(sticker, ListenerWrapper(callback))
    }

    override fun playAnimation() {
        // A call made while the animation is running leaves it untouched.
        if (!isAnimating) {
            super.playAnimation()
        }
    }

    /**
     * StickerController.cancel() calls this. It stops playback and clears the drawable so the
     * previous sticker does not stay visible.
     */
    fun reset() {
        super.cancelAnimation()
        setImageDrawable(null)
    }

    fun applyColorFilter(filter: ColorFilter?) {
        colorFilter = filter
    }

    // Not clearColorFilter: LottieAnimationView declares that name final.
    fun clearAppliedColorFilter() {
        colorFilter = null
    }

    inner class ListenerWrapper constructor(private val delegate: StickerAnimationCallback) : StickerAnimationCallback {

        override fun onComposition(composition: LottieComposition) {
            setComposition(composition)
            // After setComposition the view's drawable should be a LottieDrawable, and the as?
            // cast yields null otherwise.
            if (lottieDrawable == null) {
                lottieDrawable = (drawable as? LottieDrawable)
            }
            // Attaches the drawable again, since reset() may have set the image to null.
            setImageDrawable(lottieDrawable)
            delegate.onComposition(composition)
        }

        override fun onError(message: String) {
            delegate.onError(message)
        }

        override fun onReset() {
            delegate.onReset()
        }
    }
}
