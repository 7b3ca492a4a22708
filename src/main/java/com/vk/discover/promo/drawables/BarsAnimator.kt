/*
 * Drives three endlessly looping animations, one per bar, each swinging 0 → 1 → 0 → -1 → 0, and
 * reports every frame with its bar index through Callback. All three play together in one
 * AnimatorSet, and start cancels any running set first.
 */
package com.vk.discover.promo.drawables

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator

class BarsAnimator {

    private var animatorSet: AnimatorSet? = null
    private var cancelled = false
    private val duration = 900L

    fun cancel() {
        animatorSet?.apply {
            cancelled = true
            removeAllListeners()
            cancel()
        }
    }

    fun start(callback: Callback) {
        cancel()
        cancelled = false
        val animators = ArrayList<Animator>()
        var startOffset = 0L

        for (i in 0 until 3) {
            // With five keyframes and a linear interpolator over 1800 ms, each segment lasts 450
            // ms, so 225 ms into a cycle the value is 0.5.
            animators += ValueAnimator.ofFloat(0f, 1f, 0f, -1f, 0f).apply {
                duration = this@BarsAnimator.duration * 2
                interpolator = LinearInterpolator()
                startDelay = startOffset
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.RESTART
                addUpdateListener { callback.onBarChanged(i, it.animatedValue as Float) }
            }
            // Outside apply, this is BarsAnimator, so the delays are 0, 300 and 600 ms; startDelay
            // holds back only the first cycle, so the bars stay that far out of phase.
            startOffset += this.duration / 3
        }

        animatorSet = AnimatorSet().apply {
            playTogether(animators)
            start()
        }
    }

    interface Callback {
        fun onBarChanged(barIndex: Int, translation: Float)
    }

}
