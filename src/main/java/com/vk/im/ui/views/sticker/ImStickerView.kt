/*
 * Stacks a sticker image and an animation view in one frame, the animation on top and hidden until
 * its composition arrives. setSticker shows the image and, when a loader was set and the state is
 * not DISABLE, starts loading the animation with a new callback. The callback and
 * setAnimationState share two fields, animationLoaded and state, and whichever runs later decides
 * whether the animation plays, pauses or is cancelled and hidden. setAnimationLoader has to be
 * called before setSticker, or no animation is loaded.
 */
package com.vk.im.ui.views.sticker

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.airbnb.lottie.LottieComposition
import com.vk.im.engine.internal.sticker.StickerAnimationLoader
import com.vk.im.engine.models.Sticker

/**
 * A sticker of a message: its image, with its animation played over it once loaded, while the
 * animation state allows it. Needs an exact size (the image view measures only EXACTLY).
 */
class ImStickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {

    private val imageView = StickerDraweeView(context)
    private val animationView = StickerLottieView(context)
    /**
     * Once a non-null loader has been set this stays true, and passing null later does not clear
     * it.
     */
    private var hasLoader = false
    private var animationLoaded = false
    /**
     * Kept even while nothing is loaded, so the composition callback can apply the latest state.
     */
    private var state = StickerAnimationState.PLAY
    private var onLoaded: ((Sticker) -> Unit)? = null

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(animationView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        animationView.visibility = View.GONE
    }

    fun setPlaceholder(drawable: Drawable?) = imageView.setPlaceholder(drawable)

    fun setAnimationLoader(loader: StickerAnimationLoader?) {
        if (loader != null) {
            animationView.setAnimationLoader(loader)
            hasLoader = true
        }
    }

    /**
     * Shows the sticker's image and loads its animation; onLoaded gets the sticker once the
     * animation is there.
     */
    fun setSticker(sticker: Sticker, onLoaded: (Sticker) -> Unit) {
        this.onLoaded = onLoaded
        imageView.updateSticker(sticker)
        if (hasLoader && state != StickerAnimationState.DISABLE) {
            animationView.loadSticker(sticker, AnimationCallback())
        }
    }

    fun setColorFilter(filter: ColorFilter?) {
        imageView.colorFilter = filter
        animationView.applyColorFilter(filter)
    }

    fun setAnimationState(state: StickerAnimationState) {
        this.state = state
        when {
            // An animation that is not loaded is hidden whatever the state, so PLAY before the
            // composition arrives only records the state, and onComposition applies it again.
            state == StickerAnimationState.DISABLE || !animationLoaded -> {
                animationView.cancelAnimation()
                animationView.visibility = View.GONE
            }
            // PAUSE leaves the visibility as it was: a visible animation stays on its current
            // frame and a hidden one stays hidden.
            state == StickerAnimationState.PAUSE -> animationView.pauseAnimation()
            else -> {
                animationView.visibility = View.VISIBLE
                animationView.playAnimation()
            }
        }
    }

    private inner class AnimationCallback : StickerAnimationCallback {
        override fun onComposition(composition: LottieComposition) {
            animationLoaded = true
            setAnimationState(state)
            // Uses the onLoaded most recently given to setSticker, and passes it the sticker that
            // the animation view returns from getSticker.
            onLoaded?.invoke(animationView.getSticker())
        }

        override fun onError(message: String) {
            animationLoaded = false
            setAnimationState(state)
        }

        /**
         * Unlike onError, this also resets the animation view before the state hides it.
         */
        override fun onReset() {
            animationLoaded = false
            animationView.reset()
            setAnimationState(state)
        }
    }
}
