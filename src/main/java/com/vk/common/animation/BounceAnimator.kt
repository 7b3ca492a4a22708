/*
 * Plays a short scale bounce on a view when a selection changes. animateSelection sets the
 * selected flag on one view and, when asked, scales another view's X and Y together, with a pop on
 * select or a dip on deselect. A weakly keyed set, shared with RemoveViewListener, marks views
 * whose bounce is still running, so a second call during a bounce only updates the selected flag.
 */
package com.vk.common.animation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.util.Property
import android.view.View

import java.util.Collections
import java.util.WeakHashMap

object BounceAnimator {
    /**
     * Backed by a WeakHashMap, so being in this set does not keep a detached view alive. Entries
     * are added after start and removed by RemoveViewListener.
     */
    private val animatingViews: MutableSet<View> = Collections.newSetFromMap(WeakHashMap<View, Boolean>())

    /**
     * The selected state is always applied. The bounce is skipped when animated is false or while
     * the target is still in the set.
     */
    fun animateSelection(listener: View, target: View, selected: Boolean, animated: Boolean) {
        listener.isSelected = selected
        // a view that is still animating is not restarted
        if (animated && !animatingViews.contains(target)) {
            val animatorSet = AnimatorSet()
            if (selected) {
                // Each axis gets its own sequence, and both sequences start together so the view
                // scales uniformly.
                animatorSet.playTogether(createPopAnimator(target, View.SCALE_X), createPopAnimator(target, View.SCALE_Y))
            } else {
                animatorSet.playTogether(createDipAnimator(target, View.SCALE_X), createDipAnimator(target, View.SCALE_Y))
            }
            animatorSet.addListener(RemoveViewListener(target))
            animatorSet.start()
            animatingViews.add(target)
        }
    }

    private fun createPopAnimator(view: View, scaleProperty: Property<View, Float>): AnimatorSet {
        val animatorSet = AnimatorSet()
        // Snaps to 1 first, then goes 1 → 1.45 → 0.91 → 1.03 → 1 over 75 + 140 + 165 + 100 = 480
        // ms: an overshoot that settles back at normal size.
        animatorSet.playSequentially(ObjectAnimator.ofFloat(view, scaleProperty, *floatArrayOf(1f)).setDuration(0), ObjectAnimator.ofFloat(view, scaleProperty, *floatArrayOf(1.45f)).setDuration(75), ObjectAnimator.ofFloat(view, scaleProperty, *floatArrayOf(0.91f)).setDuration(140), ObjectAnimator.ofFloat(view, scaleProperty, *floatArrayOf(1.03f)).setDuration(165), ObjectAnimator.ofFloat(view, scaleProperty, *floatArrayOf(1f)).setDuration(100))
        return animatorSet
    }

    private fun createDipAnimator(view: View, scaleProperty: Property<View, Float>): AnimatorSet {
        val animatorSet = AnimatorSet()
        // Snaps to 1, shrinks to 0.8, then returns to 1, taking 170 ms for each step and 340 ms in
        // all.
        animatorSet.playSequentially(ObjectAnimator.ofFloat(view, scaleProperty, *floatArrayOf(1f)).setDuration(0), ObjectAnimator.ofFloat(view, scaleProperty, *floatArrayOf(0.8f)).setDuration(170), ObjectAnimator.ofFloat(view, scaleProperty, *floatArrayOf(1f)).setDuration(170))
        return animatorSet
    }

    /**
     * Clears the view from the set on both cancel and end, so a later selection can bounce it
     * again.
     */
    private class RemoveViewListener internal constructor(private val view: View) : AnimatorListenerAdapter() {

        override fun onAnimationCancel(animation: Animator) {
            BounceAnimator.animatingViews.remove(this.view)
        }

        override fun onAnimationEnd(animation: Animator) {
            BounceAnimator.animatingViews.remove(this.view)
        }
    }
}
