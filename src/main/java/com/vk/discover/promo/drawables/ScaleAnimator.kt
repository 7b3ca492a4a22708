/*
 * Pulses a scale from 1 down to 0.85 and back, 600 ms each way, forever, reporting each frame
 * through Callback; start cancels any previous animator so only one runs.
 */
package com.vk.discover.promo.drawables

import android.animation.ValueAnimator

class ScaleAnimator {

    private var animator: ValueAnimator? = null
    private val duration = 600L

    fun cancel() {
        animator?.apply {
            removeAllListeners()
            cancel()
        }
    }

    fun start(callback: Callback) {
        cancel()

        animator = ValueAnimator.ofFloat(1f, .85f).apply {
            duration = this@ScaleAnimator.duration
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE

            addUpdateListener { callback.onScaleChanged(it.animatedValue as Float) }

            start()
        }
    }

    interface Callback {
        fun onScaleChanged(scale: Float)
    }

}
