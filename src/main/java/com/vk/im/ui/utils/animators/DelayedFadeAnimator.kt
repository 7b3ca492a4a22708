/*
 * Shows and hides a view by fading its alpha, and can delay a hide through a main-thread Handler.
 * Each public call first checks isShowing and clears any queued runnable. It then calls showView
 * or hideView directly, or posts a hide runnable. cancelAnimations drops both tracked fades before
 * every change, and the end listener clears them and applies the final visibility.
 */
package com.vk.im.ui.utils.animators

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Handler
import android.os.Looper
import android.support.annotation.UiThread
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator

/**
 * Переключение видимости с анимацией
 *
 *
 * Спрятать: fade_out, set visibility = endVisibility после окончания анимации
 * Показать: set visibility = 0, fade_in
 */
@UiThread
open class DelayedFadeAnimator(
    private val view: View,
    private val interpolator: Interpolator = LinearInterpolator(),
    private val durationMillis: Long = 250,
    private val endVisibility: Int = View.GONE
) {

    private val handler: Handler = Handler(Looper.getMainLooper())

    private var fadeInAnimator: ViewPropertyAnimator? = null
    private var fadeOutAnimator: ViewPropertyAnimator? = null

    val isShowing: Boolean
        get() {
            // A running fade-out counts as hidden even though the view is still VISIBLE, so a
            // second hide is ignored; a running fade-in counts as showing.
            return fadeInAnimator != null || view.visibility == View.VISIBLE && fadeOutAnimator == null
        }

    fun updateVisibilityImmediately(visible: Boolean) {
        updateVisibilityDelayed(visible, 0L)
    }

    /**
     * Скрывает view: сразу при delay <= 0, иначе после задержки.
     * Ничего не делает, если view уже скрывается или скрыт.
     */
    fun updateVisibilityDelayed(visible: Boolean, delay: Long) {
        // Pending callbacks are cleared even when the call is ignored, so a hide queued earlier
        // cannot fire later.
        if (!isShowing) {
            cancelPendingCallbacks()
            return
        }

        cancelPendingCallbacks()

        when {
            // Here the visible flag chooses whether the hide animates: true fades out, false jumps
            // straight to endVisibility at alpha 0.
            delay <= 0 -> hideView(visible)
            visible -> handler.postDelayed(hideAnimatedDelayedRunnable, delay)
            else -> handler.postDelayed(hideInstantDelayedRunnable, delay)
        }
    }

    fun updateVisibility(visible: Boolean) {
        // Mirror of the hide path: nothing happens if the view is already showing or fading in,
        // and the flag again picks animated or instant.
        if (isShowing) {
            cancelPendingCallbacks()
            return
        }

        cancelPendingCallbacks()
        showView(visible)
    }

    private fun showView(animated: Boolean) {
        if (animated) {
            cancelAnimations()
            view.visibility = View.VISIBLE
            fadeInAnimator = view
                    .animate()
                    .alpha(1f)
                    .setInterpolator(interpolator)
                    .setDuration(durationMillis)
                    .setListener(VisibilityEndListener(View.VISIBLE))

        } else {
            cancelAnimations()
            view.visibility = View.VISIBLE
            view.alpha = 1f  // Необходимо установить, т.к. может отменить
        }
    }

    private fun hideView(animated: Boolean) {
        if (animated) {
            cancelAnimations()
            // Keeps the view on screen during the fade, which animates alpha from its current
            // value down to 0.
            view.visibility = View.VISIBLE
            fadeOutAnimator = view
                    .animate()
                    .alpha(0f)
                    .setInterpolator(interpolator)
                    .setDuration(durationMillis)
                    .setListener(VisibilityEndListener(endVisibility))

        } else {
            cancelAnimations()
            view.visibility = endVisibility
            view.alpha = 0f  // Необходимо установить, т.к. может отменить
        }
    }

    /**
     * Called before every change so isShowing reflects only the newest fade.
     */
    private fun cancelAnimations() {
        fadeInAnimator?.cancel()
        fadeInAnimator = null

        fadeOutAnimator?.cancel()
        fadeOutAnimator = null
    }


    /**
     * Отложенно показать без анимации
     */
    private val showInstantDelayedRunnable: Runnable by lazy { Runnable { showView(false) } }

    /**
     * The lazy delegates keep one Runnable instance per action, because removeCallbacks matches
     * runnables by identity.
     */
    private val showAnimatedDelayedRunnable: Runnable by lazy { Runnable { showView(true) } }

    /**
     * Отложенно спрятать без анимации
     */
    private val hideInstantDelayedRunnable: Runnable by lazy { Runnable { hideView(false) } }

    private val hideAnimatedDelayedRunnable: Runnable by lazy { Runnable { hideView(true) } }

    private fun cancelPendingCallbacks() {
        handler.removeCallbacks(showInstantDelayedRunnable)
        handler.removeCallbacks(showAnimatedDelayedRunnable)
        handler.removeCallbacks(hideInstantDelayedRunnable)
        handler.removeCallbacks(hideAnimatedDelayedRunnable)
    }


    inner class VisibilityEndListener(
        private val visibilityOnEnd: Int
    ) : AnimatorListenerAdapter() {

        override fun onAnimationEnd(animation: Animator) {
            fadeInAnimator = null
            fadeOutAnimator = null
            // For example, a fade-out built with endVisibility GONE leaves the view GONE at alpha
            // 0.
            view.visibility = this.visibilityOnEnd
        }
    }
}
