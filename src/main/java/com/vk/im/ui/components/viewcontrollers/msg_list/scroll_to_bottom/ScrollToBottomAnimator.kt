/*
 * Slides a view into place or down out of sight by animating translationY, with requests debounced
 * on a main-thread Handler. scheduleShow and scheduleHide each remove both pending runnables
 * before posting, so only the last request within 200 ms runs. The show and hide steps ignore a
 * request when the same animation is running or the view already has the target visibility.
 * VisibilityListener clears both animator references, applies the final visibility and resets
 * translation when an animation ends or is cancelled.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.scroll_to_bottom

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AccelerateInterpolator
import com.vk.core.extensions.isVisible

class ScrollToBottomAnimator(private val view: View) {

    private val handler = Handler(Looper.getMainLooper())
    private val showRunnable = Runnable { showImpl() }
    private val hideRunnable = Runnable { hideImpl() }
    private var showAnimator: Animator? = null
    private var hideAnimator: Animator? = null

    fun scheduleShow() {
        handler.removeCallbacks(hideRunnable)
        handler.removeCallbacks(showRunnable)
        handler.postDelayed(showRunnable, 200L)
    }

    fun scheduleHide() {
        handler.removeCallbacks(hideRunnable)
        handler.removeCallbacks(showRunnable)
        handler.postDelayed(hideRunnable, 200L)
    }

    private fun showImpl() {
        if (hasShowAnimator()) {
            return
        }

        if (view.isVisible) {
            return
        }

        val hiddenAnim = hasHideAnimator()
        // The hidden position is the view's own measured height below its resting place.
        val hiddenY = view.measuredHeight.toFloat()
        val visibleY = view.translationY

        cancelAnimations()

        val start = if (hiddenAnim) visibleY else hiddenY
        showAnimator = ObjectAnimator
                .ofFloat(view, View.TRANSLATION_Y, start, 0f)
                .apply {
                    addListener(VisibilityListener(View.VISIBLE))
                    interpolator = Companion.interpolator
                    duration = animationDuration
                    start()
                }
    }

    fun hideImpl() {
        if (hasHideAnimator()) {
            return
        }

        if (!view.isVisible) {
            return
        }

        // A running show means the view sits part-way, so the hide starts from the current
        // translation. Example: height 120, show halfway at 60, the hide runs 60 to 120 instead of
        // jumping to 0.
        val hiddenAnim = hasShowAnimator()
        val hiddenY = view.measuredHeight.toFloat()
        val visibleY = view.translationY

        // translationY was read before this call because cancelAnimations resets it to 0.
        cancelAnimations()

        val start = if (hiddenAnim) visibleY else 0f
        hideAnimator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, start, hiddenY).apply {
            addListener(VisibilityListener(View.INVISIBLE))
            interpolator = Companion.interpolator
            duration = animationDuration
            start()
        }
    }

    /**
     * Cancelling first matters: the cancel callback sets visibility, so GONE must be assigned
     * afterwards to stick.
     */
    fun hideImmediately() {
        cancelAnimations()
        view.visibility = View.GONE
    }

    fun cancelAnimations() {
        showAnimator?.cancel()
        showAnimator = null

        hideAnimator?.cancel()
        hideAnimator = null

        resetTranslationY()
    }

    private fun hasShowAnimator() = showAnimator != null
    private fun hasHideAnimator() = hideAnimator != null
    private fun resetTranslationY() {
        view.translationY = 0f
    }

    inner class VisibilityListener(private val visibility: Int) : AnimatorListenerAdapter() {

        override fun onAnimationStart(animation: Animator) {
            view.visibility = View.VISIBLE
        }

        /**
         * Nulls both references so the has-animator checks report nothing running and the next
         * show or hide can start.
         */
        override fun onAnimationEnd(animation: Animator) {
            showAnimator = null
            hideAnimator = null
            view.visibility = visibility
            resetTranslationY()
        }

        /**
         * Cancel gets the same cleanup, so an interrupted animation still leaves a final
         * visibility and zero translation.
         */
        override fun onAnimationCancel(animation: Animator) {
            onAnimationEnd(animation)
        }
    }

    companion object {

        /**
         * 150 ms per slide with an accelerating curve, shared by show and hide.
         */
        private val animationDuration = 150L
        private val interpolator = AccelerateInterpolator()

    }
}
