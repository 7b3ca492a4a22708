package com.vk.im.ui.components.viewcontrollers.dialog_actions_delegate.animated

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Handler
import android.os.Looper
import android.support.annotation.UiThread
import android.support.v4.view.animation.FastOutLinearInInterpolator
import android.support.v4.view.animation.LinearOutSlowInInterpolator
import android.view.View
import com.vk.core.util.Screen

/**
 * Контроллер списка действий, реализующий анимацию выезжания и затухания
 *
 * @param view View, к которому применяется анимация
 */
@UiThread
internal class SlideVisibility(private val view: View) : VisibilityController {

    private companion object {
        /**
         * Negative offset: the list starts 16 dp above its place and slides down; on hide it rises
         * 16 dp.
         */
        private val showOffset = -Screen.dp(16).toFloat()
        private val showInterpolator = LinearOutSlowInInterpolator()
        private val hideOffset = -Screen.dp(16).toFloat()
        private val hideInterpolator = FastOutLinearInInterpolator()
    }

    /**
     * Private to this instance, so removeCallbacksAndMessages(null) drops only this controller's
     * deferred starts.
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

            // Before the first layout measuredHeight is 0; the start waits until the view had a
            // chance to be measured.
            if (hasMeasuredHeight()) {
                animateShow()
            } else {
                postAfterLayout(Runnable(::animateShow))
            }

        } else {
            cancelAnimations()

            // Resets every property an interrupted animation may have left.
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
        val translationStart = showOffset

        // Start values are set before VISIBLE so the first drawn frame is already offset and at
        // 0.4 alpha.
        view.alpha = 0.4f
        view.translationY = showOffset
        view.visibility = View.VISIBLE

        val alpha = ObjectAnimator.ofFloat(view, View.ALPHA, 0.4f, 1f)
        val translationY = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, translationStart, 0f)
        val set = AnimatorSet().apply {
            addListener(SlideEndListener(View.VISIBLE))
            duration = 225
            interpolator = showInterpolator
            playTogether(alpha, translationY)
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

            // Only visibility changes; alpha and translation stay as left and are reset by the
            // next show.
            view.visibility = View.GONE
        }
    }

    /**
     * Выполнение анимации скрытия с указанием целевых состояний
     */
    private fun animateHide() {
        val translationEnd = hideOffset

        // Starts from the fully shown state even if a show was interrupted; fades 1 to 0 and rises
        // 16 dp over 150 ms.
        view.clipBounds = null
        view.alpha = 1f
        view.translationY = 0f
        view.visibility = View.VISIBLE

        val alpha = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f)
        val translationY = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f, translationEnd)
        val set = AnimatorSet().apply {
            addListener(SlideEndListener(View.GONE))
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
        // INVISIBLE, unlike GONE, still takes part in layout, so the view is measured during the
        // 50 ms wait while staying hidden; afterwards the animation runs whether or not a height
        // appeared.
        view.visibility = View.INVISIBLE
        handler.postDelayed(runnable, 50)
    }

    /**
     * Отменить текущие анимации.
     * И отложенные действия
     */
    private fun cancelAnimations() {
        showAnimator?.cancel()
        showAnimator = null
        hideAnimator?.cancel()
        hideAnimator = null

        // Also drops a pending deferred start, so an older show or hide cannot run after a newer
        // call.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * cancel() also reaches onAnimationEnd, so a cancelled set clears both fields and applies its
     * end visibility.
     */
    inner class SlideEndListener(private val endVisibility: Int) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            showAnimator = null
            hideAnimator = null
            view.visibility = endVisibility
        }
    }

}
