/*
 * Chains the second half of a flip onto the first. When the animation this listener watches ends,
 * it runs onFirstHalfEnd. It then starts a decelerating Rotate3dAnimation built with -90f and 0f
 * on the same view, and calls onFlipEnd when that one ends.
 */
package com.vk.voip

import android.view.View
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator

class VoipUtils {
    class FlipAnimationListener(
        private val view: View,
        private val onFirstHalfEnd: () -> Unit,
        private val centerX: Float,
        private val centerY: Float,
        private val depth: Float,
        private val duration: Int,
        private val onFlipEnd: () -> Unit
    ) : Animation.AnimationListener {
        override fun onAnimationEnd(animation: Animation?) {
            // This callback runs before the second rotation starts, so the view changes it makes
            // appear during the second half.
            onFirstHalfEnd()
            val rotation =
                Rotate3dAnimation(-90f, 0f, centerX, centerY, depth, false)
            rotation.duration = duration.toLong()
            // With fillAfter off, the view keeps no transformation once the rotation ends.
            rotation.fillAfter = false
            rotation.interpolator = DecelerateInterpolator()
            rotation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation?) {
                    onFlipEnd()
                }

                override fun onAnimationRepeat(animation: Animation?) {

                }

                override fun onAnimationStart(animation: Animation?) {

                }
            })
            view.startAnimation(rotation)
        }

        override fun onAnimationRepeat(animation: Animation?) {

        }

        override fun onAnimationStart(animation: Animation?) {

        }
    }

}
