/*
 * Animates a view in and out. Showing reveals it from a zero-height clip while it fades in and
 * slides down from Screen.dp(4) above. Hiding fades it out while it slides up by the same amount,
 * leaving it INVISIBLE. show and hide share one guard (running animators, a pending show and the
 * view's visibility), and both call cancelAnimations first, so a new call replaces whatever is in
 * flight. An unmeasured view is made INVISIBLE and its animation is posted 50 ms later on the main
 * looper.
 */
package com.vk.im.ui.components.viewcontrollers.dialog_actions_delegate.popup

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.RectEvaluator
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.support.annotation.UiThread
import android.support.v4.view.animation.FastOutLinearInInterpolator
import android.support.v4.view.animation.LinearOutSlowInInterpolator
import android.view.View
import com.vk.core.util.Screen

@UiThread
class DialogActionsPopupAnimator(private val view: View) {

    /**
     * Show uses a decelerating curve over 225 ms and hide an accelerating one over 150 ms. Both
     * offsets are negative, so the view moves above its resting place.
     */
    companion object {
        private const val SHOW_DURATION_MS = 225L
        private val SHOW_INTERPOLATOR = LinearOutSlowInInterpolator()
        private val SHOW_OFFSET = -Screen.dp(4)

        private const val HIDE_DURATION_MS = 150L
        private val HIDE_INTERPOLATOR = FastOutLinearInInterpolator()
        private val HIDE_OFFSET = -Screen.dp(4)
    }

    // Колбеки
    var onHideEnd: (() -> Unit)? = null
    private var onShowEnd: (() -> Unit)? = null

    // Чтобы не показывать или скрывать несколько раз
    private val isAnimating: Boolean get() = showAnimator != null || isShowPending || view.visibility == View.VISIBLE && hideAnimator == null

    // Показ отложен до измерения view
    private var isShowPending = false

    // Текущие аниматоры
    private var showAnimator: Animator? = null
    private var hideAnimator: Animator? = null

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Returns at once if the view is already visible with no hide running, if a show animator
     * exists, or if a show is pending. Otherwise any running hide is cancelled and replaced.
     */
    fun show(animated: Boolean) {
        if (isAnimating) return // Чтобы не показывать несколько раз

        cancelAnimations()

        if (!animated) {
            view.clipBounds = null
            view.alpha = 1f
            view.translationY = 0f
            view.visibility = View.VISIBLE
            onShowEnd?.invoke()
            return
        }

        if (isMeasured()) {
            animateShow()
        } else {
            // The delayed start does not check the measure again. After 50 ms it animates with
            // whatever size the view has then.
            isShowPending = true
            hideThenRun {
                isShowPending = false
                animateShow()
            }
        }
    }

    private fun animateShow() {
        // The clip grows from a full-width strip of zero height to the full measured size, for
        // example from 0..0 to 0..300 for a view 300 px tall, revealing it top-down.
        val startRect = Rect(0, 0, view.measuredWidth, 0)
        val finalRect = Rect(0, 0, view.measuredWidth, view.measuredHeight)
        val startAlpha = 0f
        val finalAlpha = 1f
        val startY = SHOW_OFFSET.toFloat()
        val finalY = 0f

        // Выставляем начальное состояние
        view.clipBounds = startRect
        view.alpha = startAlpha
        view.translationY = startY

        // Показываем
        view.visibility = View.VISIBLE

        // Запускаем
        showAnimator = AnimatorSet().apply {
            // Both listeners null the animator fields when the set ends. Android also runs end
            // listeners on cancel, so cancelAnimations still applies the end visibility and
            // callback.
            addListener(VisibilityEndListener(View.VISIBLE))
            addListener(CallbackEndListener(onShowEnd))
            duration = SHOW_DURATION_MS
            interpolator = SHOW_INTERPOLATOR
            playTogether(
                    ObjectAnimator.ofObject(view, "clipBounds", RectEvaluator(), startRect, finalRect),
                    ObjectAnimator.ofFloat(view, View.ALPHA, startAlpha, finalAlpha),
                    ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, startY, finalY)
            )
        }.also(Animator::start)
    }

    fun hide(animated: Boolean) {
        if (!isAnimating) return // Чтобы не скрывать несколько раз

        // A show still waiting for the measure was never seen, so it is dropped without animation.
        if (animated && !isShowPending) {
            cancelAnimations()

            // For an unmeasured view, hideThenRun makes it INVISIBLE first. animateHide later sets
            // it VISIBLE again at full alpha so it can fade it out.
            if (isMeasured()) {
                animateHide()
            } else {
                hideThenRun { animateHide() }
            }
        } else {
            cancelAnimations()

            view.visibility = View.INVISIBLE
            onHideEnd?.invoke()
        }
    }

    private fun animateHide() {
        val startClipBounds = null
        val startAlpha = 1f
        val finalAlpha = 0f
        val startY = 0f
        val finalY = HIDE_OFFSET.toFloat()

        // Выставляем начальное состояние
        view.clipBounds = startClipBounds
        view.alpha = startAlpha
        view.translationY = startY

        // Показываем
        view.visibility = View.VISIBLE

        // Запускаем
        hideAnimator = AnimatorSet().apply {
            addListener(VisibilityEndListener(View.INVISIBLE))
            addListener(CallbackEndListener(onHideEnd))
            duration = HIDE_DURATION_MS
            interpolator = HIDE_INTERPOLATOR
            playTogether(
                    ObjectAnimator.ofFloat(view, View.ALPHA, startAlpha, finalAlpha),
                    ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, startY, finalY)
            )
        }.also(Animator::start)
    }

    /**
     * Keeps the view hidden for the 50 ms before the action runs on the main thread.
     */
    private fun hideThenRun(action: () -> Unit) {
        view.visibility = View.INVISIBLE
        handler.postDelayed({ action.invoke() }, 50)
    }

    /**
     * A measured height of zero counts as unmeasured, so such a view always takes the delayed
     * path.
     */
    private fun isMeasured(): Boolean = view.measuredHeight > 0

    private fun cancelAnimations() {
        showAnimator?.cancel()
        showAnimator = null
        hideAnimator?.cancel()
        hideAnimator = null
        isShowPending = false
        handler.removeCallbacksAndMessages(null)
    }

    private inner class VisibilityEndListener(private val visibilityOnEnd: Int) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) {
            showAnimator = null
            hideAnimator = null
            view.visibility = visibilityOnEnd
        }
    }

    /**
     * The callback is captured when the animator is built, so a later change to onHideEnd does not
     * reach a hide that is already running.
     */
    private inner class CallbackEndListener(private val onEndCallback: (() -> Unit)?) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) {
            showAnimator = null
            hideAnimator = null
            onEndCallback?.invoke()
        }
    }

}
