/*
 * Drives two animations for one ProgressCallback: a fade value that loops between 1 and 0 with
 * pauses, and an endless swing of the phase between -5 and 5. start cancels any previous run, then
 * builds both animators and keeps them so cancel can stop them. The fade loops because each end
 * calls reverse, which flips the direction and delay and restarts the same animator. The cancelled
 * flag, set by cancel and cleared at the end of start, keeps reverse from restarting a stopped
 * fade.
 */
package com.vk.discover.promo.drawables

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.animation.AnimatorListenerAdapter
import android.util.Property
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator

class PulseAnimator {

    private val amplitude = 5f

    private val fadeDuration = 400L
    private val pulseDuration = 450L

    private val longDelay = 2000L
    private val shortDelay = 600L

    private var pulseAnimator: Animator? = null

    private var fadeAnimator: ValueAnimator? = null

    private var cancelled = false

    interface ProgressCallback {

        fun onValueChanged(value: Float)

        fun onPhaseChanged(phase: Float)
    }

    // Alternates between fading out and in; the start delay tells which phase just ended.
    fun reverse(animator: ValueAnimator) {
        if (cancelled) {
            return
        }

        // Worked cycle: wait 2000 ms and fade 1 to 0; the delay was long, so fade 0 to 1 after 600
        // ms; the delay was then short, so go back to 1 to 0 after 2000 ms.
        if (animator.startDelay == shortDelay) {
            animator.setFloatValues(1f, 0f)
            animator.startDelay = longDelay
        } else {
            animator.setFloatValues(0f, 1f)
            animator.startDelay = shortDelay
        }
        animator.start()
    }

    fun start(callback: ProgressCallback) {
        cancel()
        val animator = ValueAnimator.ofFloat(1f, 0f)
        animator.duration = fadeDuration
        animator.startDelay = longDelay
        animator.interpolator = AccelerateInterpolator()
        animator.repeatCount = 0
        animator.addUpdateListener { valueAnimator ->
            val progress = valueAnimator.animatedValue as Float
            callback.onValueChanged(progress)
        }
        animator.addListener(object : AnimatorListenerAdapter() {

            override fun onAnimationEnd(animation: Animator) {
                reverse(animator)
            }
        })
        animator.start()
        fadeAnimator = animator

        val property = object : Property<ProgressCallback, Float>(Float::class.javaPrimitiveType, "property") {

            override fun get(obj: ProgressCallback): Float {
                return 0f
            }

            override fun set(obj: ProgressCallback, value: Float?) {
                callback.onPhaseChanged(value!!)
            }
        }

        val pulseAnimator = ObjectAnimator.ofFloat(callback, property, -amplitude, amplitude)
        pulseAnimator.interpolator = AccelerateDecelerateInterpolator()
        pulseAnimator.duration = pulseDuration
        // Sets the swing's play position halfway through one 450 ms pass, at 225 ms.
        pulseAnimator.currentPlayTime = pulseDuration / 2
        pulseAnimator.repeatCount = ValueAnimator.INFINITE
        pulseAnimator.repeatMode = ObjectAnimator.REVERSE
        this.pulseAnimator = pulseAnimator
        pulseAnimator?.start()
        // Cleared only after both animators start, because the cancel() call at the top of start
        // set it to true.
        cancelled = false
    }

    fun cancel() {
        fadeAnimator?.let {
            // Listeners are removed first so that cancelling does not fire onAnimationEnd and call
            // reverse.
            it.removeAllListeners()
            it.cancel()
        }
        pulseAnimator?.cancel()
        cancelled = true
    }
}
