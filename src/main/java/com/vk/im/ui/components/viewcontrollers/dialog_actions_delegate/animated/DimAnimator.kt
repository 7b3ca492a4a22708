/*
 * Fades a dimming backdrop between alpha 0 and 0.4 using the view's ViewPropertyAnimator: 225 ms
 * to appear, 150 ms to disappear, ending GONE. Each show or hide cancels the other direction
 * first. showAnimator and hideAnimator track which direction is running, and isActive reads them.
 * No layout wait is needed, because only alpha changes.
 */
package com.vk.im.ui.components.viewcontrollers.dialog_actions_delegate.animated

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.support.annotation.UiThread
import android.support.v4.view.animation.FastOutLinearInInterpolator
import android.support.v4.view.animation.LinearOutSlowInInterpolator
import android.view.View
import android.view.ViewPropertyAnimator

/**
 * Контроллер анимации полупрозрачного фона-закрытия
 *
 * @param view View, к которому применяется анимация
 */
@UiThread
internal class DimAnimator(
        private val view: View
) {

    /**
     * Show uses a decelerating curve and hide an accelerating one, so the backdrop settles in
     * slowly and leaves quickly.
     */
    private companion object {
        private val showInterpolator = LinearOutSlowInInterpolator()
        private val hideInterpolator = FastOutLinearInInterpolator()
    }

    // Анимация показа
    private var showAnimator: ViewPropertyAnimator? = null

    // Анимация скрытия
    private var hideAnimator: ViewPropertyAnimator? = null

    /**
     * Проверка активности контроллера.
     * Контроллер активен когда идёт анимация отображения или View видимое и не идёт анимация скрытия.
     *
     * @return Состояние активности контроллера
     */
    fun isActive(): Boolean {
        // Counts as active during a fade-in, or when the view is visible and no fade-out is
        // running; a fade-out in progress therefore counts as inactive.
        return showAnimator != null
                || (view.visibility == View.VISIBLE && hideAnimator == null)
    }

    /**
     * Показать фон-закрытие.
     *
     * @param isAnimated Требуется ли анимация
     */
    fun show(isAnimated: Boolean) {
        // A repeated show is ignored while a fade-in runs or the backdrop is already up.
        if (isActive()) return
        if (isAnimated) {
            cancelAnimations()

            // The view is made visible at alpha 0 first, so the fade always starts from fully
            // transparent.
            view.visibility = View.VISIBLE
            view.alpha = 0f
            showAnimator = view.animate()
                    .alpha(0.4f)
                    .setDuration(225)
                    .setInterpolator(showInterpolator)
                    .setListener(DimEndListener(View.VISIBLE))
        } else {
            cancelAnimations()

            view.visibility = View.VISIBLE
            // 0.4 is the resting opacity in both the animated and the instant path.
            view.alpha = 0.4f
        }
    }

    /**
     * Скрыть фон-закрытие.
     *
     * @param isAnimated Требуется ли анимация
     */
    fun hide(isAnimated: Boolean) {
        // Nothing is done unless the backdrop is active, so repeated hides are ignored.
        if (!isActive()) return
        if (isAnimated) {
            cancelAnimations()

            // The fade-out always starts from the full 0.4 opacity, even if a fade-in was cut
            // short.
            view.visibility = View.VISIBLE
            view.alpha = 0.4f
            hideAnimator = view.animate()
                    .alpha(0f)
                    .setDuration(150)
                    .setInterpolator(hideInterpolator)
                    .setListener(DimEndListener(View.GONE))
        } else {
            cancelAnimations()

            // Alpha is reset to 0 so that a later animated show starts from a consistent value.
            view.visibility = View.GONE
            view.alpha = 0f
        }
    }

    /**
     * Отменить текущие анимации.
     */
    private fun cancelAnimations() {
        showAnimator?.cancel()
        showAnimator = null
        hideAnimator?.cancel()
        hideAnimator = null
    }

    inner class DimEndListener(private val endVisibility: Int) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            showAnimator = null
            hideAnimator = null
            // Clears both fields, so isActive falls back to the view's final visibility.
            view.visibility = endVisibility
        }
    }

}
