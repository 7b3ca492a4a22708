/*
 * Animates an action list in and out: showing opens a clip rectangle from the top edge down to
 * full height while the view fades up from 0.4 alpha and slides down into place, and hiding fades
 * it out while sliding it up, then sets GONE. show and hide first cancel whatever is running. If
 * the view has no measured height yet, the animation is posted 50 ms later and the view is kept
 * INVISIBLE meanwhile. showAnimator and hideAnimator record which direction is in flight; isShown
 * reads them, and the end listener clears them.
 */
package com.vk.im.ui.components.viewcontrollers.dialog_actions_delegate.animated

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

/**
 * Контроллер списка действий, реализующий анимацию раскрытия и затухания
 *
 * Используется для API >= 23
 *
 * @param view View, к которому применяется анимация
 */
@UiThread
internal class ClipVisibility(private val view: View) : VisibilityController {

    /**
     * Both offsets are negative, so the view starts its show, and ends its hide, shifted upward by
     * Screen.dp(16) pixels.
     */
    private companion object {
        private val showOffset = -Screen.dp(16).toFloat()
        private val showInterpolator = LinearOutSlowInInterpolator()
        private val hideOffset = -Screen.dp(16).toFloat()
        private val hideInterpolator = FastOutLinearInInterpolator()
    }

    /**
     * Tied to the main looper so deferred starts run on the UI thread; cancelAnimations clears
     * every callback on this handler.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Анимация показа
    private var showAnimator: Animator? = null

    // Анимация скрытия
    private var hideAnimator: Animator? = null

    /**
     * Проверка состояния шторки.
     *
     * @return Состояние активности контроллера
     */
    override fun isShown(): Boolean {
        // While a deferred start waits, the view is INVISIBLE and showAnimator is null, so this
        // reports false; a second show then reposts the start instead of being ignored.
        return showAnimator != null
                || (view.visibility == View.VISIBLE && hideAnimator == null)
    }

    /**
     * Показ списка действий.
     *
     * @param isAnimated Требуется ли анимация
     */
    override fun show(isAnimated: Boolean) {
        if (isShown()) return
        if (isAnimated) {
            cancelAnimations()

            // The clip rectangle needs the real height; with a height of 0 the clip would stay
            // empty.
            if (hasMeasuredHeight()) {
                animateShow()
            } else {
                postAfterLayout(Runnable(::animateShow))
            }

        } else {
            cancelAnimations()

            view.visibility = View.VISIBLE
            view.clipBounds = null
            view.alpha = 1f
            view.translationY = 0f
        }
    }

    /**
     * Выполнение анимации показа с указанием состояний
     */
    private fun animateShow() {
        // With a measured size of 300×200, the clip grows from (0,0,300,0) to (0,0,300,200);
        // RectEvaluator blends each edge, so the bottom is at 100 when the interpolated fraction
        // is 0.5.
        val clipStart = Rect(0, 0, view.measuredWidth, 0)
        val clipEnd = Rect(0, 0, view.measuredWidth, view.measuredHeight)
        val translationStart = showOffset

        // The start values are set before the view becomes VISIBLE, so the first frame cannot draw
        // it fully opaque and unclipped.
        view.clipBounds = clipStart
        view.alpha = 0.4f
        view.translationY = showOffset
        view.visibility = View.VISIBLE

        val rect = ObjectAnimator.ofObject(view, "clipBounds", RectEvaluator(), clipStart, clipEnd)
        val alpha = ObjectAnimator.ofFloat(view, View.ALPHA, 0.4f, 1f)
        val translationY = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, translationStart, 0f)
        val set = AnimatorSet().apply {
            // The listener sets the final visibility and removes the clip, so no clip is left on
            // the view once the animation ends.
            addListener(ClipEndListener(View.VISIBLE))
            duration = 225
            interpolator = showInterpolator
            playTogether(rect, alpha, translationY)
        }
        set.start()
        showAnimator = set
    }

    /**
     * Скрытие списка действий.
     *
     * @param isAnimated Требуется ли анимация
     */
    override fun hide(isAnimated: Boolean) {
        // When nothing is shown, only a pending deferred start needs handling; other calls return
        // without changes.
        if (!isShown()) {
            // INVISIBLE here means a deferred start is still waiting; drop it and stay hidden.
            if (view.visibility == View.INVISIBLE) {
                cancelAnimations()
                view.visibility = View.GONE
            }
            return
        }
        if (isAnimated) {
            cancelAnimations()

            if (hasMeasuredHeight()) {
                animateHide()
            } else {
                postAfterLayout(Runnable(::animateHide))
            }
        } else {
            cancelAnimations()

            view.visibility = View.GONE
        }
    }

    /**
     * Выполнение анимации скрытия с указанием целевых состояний
     */
    private fun animateHide() {
        val translationEnd = hideOffset

        // Resets any clip or offset left by an interrupted show, so the hide always starts from
        // the fully shown state.
        view.clipBounds = null
        view.alpha = 1f
        view.translationY = 0f
        view.visibility = View.VISIBLE

        val alpha = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f)
        val translationY = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f, translationEnd)
        val set = AnimatorSet().apply {
            addListener(ClipEndListener(View.GONE))
            duration = 150
            interpolator = hideInterpolator
            playTogether(alpha, translationY)
        }
        set.start()
        hideAnimator = set
    }

    /**
     * Проверка, разметка произведена и размер View не нулевой.
     *
     * @return Разметка была произведена?
     */
    private fun hasMeasuredHeight(): Boolean {
        return view.measuredHeight > 0
    }

    /**
     * Сделать View невидимым и выполнить действие через 50мс.
     *
     * @param runnable Отложенное действие
     */
    private fun postAfterLayout(runnable: Runnable) {
        // INVISIBLE keeps the view in layout, so it can be measured before the posted action runs.
        view.visibility = View.INVISIBLE
        handler.postDelayed(runnable, 50)
    }

    /**
     * Отменить текущие анимации.
     * И отложенные действия
     */
    private fun cancelAnimations() {
        // Animator.cancel also calls onAnimationEnd, so the listener of the cancelled set briefly
        // applies its own end visibility; the caller then sets the state it wants.
        showAnimator?.cancel()
        showAnimator = null
        hideAnimator?.cancel()
        hideAnimator = null

        handler.removeCallbacksAndMessages(null)
    }

    inner class ClipEndListener(private val endVisibility: Int) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            showAnimator = null
            hideAnimator = null
            // Runs on both a normal end and a cancel, so the clip is cleared either way.
            view.clipBounds = null
            view.visibility = endVisibility
        }
    }

}
