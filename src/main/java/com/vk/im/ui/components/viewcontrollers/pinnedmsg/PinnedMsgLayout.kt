package com.vk.im.ui.components.viewcontrollers.pinnedmsg

import android.os.Bundle
import android.support.annotation.UiThread
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import com.vk.im.ui.ResourceIds
import com.vk.im.ui.components.dialog_bar.DialogBarComponent
import com.vk.im.ui.components.dialog_pinned_msg.DialogPinnedMsgComponent
import com.vk.im.ui.utils.animators.DelayedFadeAnimator

/**
 * Лайоут для двух анимированных вью закрепленного сообщения и плавающей плашки
 */
@UiThread
class PinnedMsgLayout(
    private val pinnedMsgView: DialogPinnedMsgComponent,
    private val dialogBarView: DialogBarComponent,
    view: View,
    savedInstanceState: Bundle?
) {
    /**
     * Контейнер закрепленного сообщения
     */
    private val pinnedContainer = view.findViewById<ViewGroup>(ResourceIds.IdRes2.pinned_msg_container)

    /**
     * Контейнер для контента закрепленного сообщения
     */
    private val pinnedContent = view.findViewById<ViewGroup>(ResourceIds.IdRes2.pinned_msg_content)

    /**
     * Анимация для видимости закрепленного сообщения
     */
    private val pinnedAnimator = DelayedFadeAnimator(pinnedContainer, LinearInterpolator(), 150)

    /**
     * Контейнер плавающей плашки
     */
    private val barContainer = view.findViewById<ViewGroup>(ResourceIds.IdRes2.bar_container)

    /**
     * Контейнер для контента плавающей плашки
     */
    private val barContent = view.findViewById<ViewGroup>(ResourceIds.IdRes2.bar_content)

    /**
     * Анимация для видимости плавающей плашки
     */
    private val barAnimator = DelayedFadeAnimator(barContainer, LinearInterpolator(), 150)

    /**
     * Колбек, вызываемый как только посчитается максимальная высота закрепленного сообщения и плашки
     */
    var callback: PinnedMsgCallback? = null

    init {
        // Views are created with their content containers as parent, then added to them.
        val pinned = pinnedMsgView.createView(pinnedContent, savedInstanceState)
        val bar = dialogBarView.createView(barContent, savedInstanceState)

        pinnedContent.addView(pinned)
        barContent.addView(bar)

        // One shared listener, so a layout change in either container recomputes the height.
        val listener = LayoutChangeListener()

        pinnedContainer.addOnLayoutChangeListener(listener)
        barContainer.addOnLayoutChangeListener(listener)
    }

    /**
     * Слушатель изменения лайоута контейнеров
     */
    private inner class LayoutChangeListener : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            updateHeight()
        }
    }

    /**
     * Запускает компоненты
     */
    fun show() {
        pinnedMsgView.start()
        dialogBarView.start()
    }

    /**
     * Останавливает компоненты
     */
    fun hide() {
        pinnedMsgView.stop()
        dialogBarView.stop()
    }

    /**
     * Сбрасывает все вьюшки и компоненты
     */
    fun release() {
        // Visibility is reset before each component's view is destroyed.
        pinnedAnimator.updateVisibilityImmediately(false)
        pinnedMsgView.destroyView()
        pinnedContent.removeAllViews()

        barAnimator.updateVisibilityImmediately(false)
        dialogBarView.destroyView()
        barContent.removeAllViews()
    }

    /**
     * Анимированно показывает вьюшку закрепленного сообщения
     */
    fun animatePinnedIn(forced: Boolean) {
        pinnedAnimator.updateVisibility(forced)
    }

    /**
     * Анимированно скрывает закрепленное сообщение
     */
    fun animatePinnedOut(forced: Boolean) {
        pinnedAnimator.updateVisibilityImmediately(forced)
    }

    /**
     * Показывает закрепленное сообщение с задержкой
     */
    fun flashPinned(forced: Boolean) {
        // Shows after a 2000 delay whatever forced is.
        pinnedAnimator.updateVisibilityDelayed(true, 2000)
    }

    /**
     * Анимированно показывает панельку
     */
    fun animateBarIn(forced: Boolean) {
        barAnimator.updateVisibility(forced)
    }

    /**
     * Анимированнно скрывает плашку
     */
    fun animateBarOut(forced: Boolean) {
        barAnimator.updateVisibilityImmediately(forced)
    }

    /**
     * Обновляет максимальную высоту закрепленного сообщения и плашки
     */
    private fun updateHeight() {
        // A container whose animator is not showing counts as 0.
        val barSize = if (pinnedAnimator.isShowing) pinnedContainer.measuredHeight else 0
        val pinnedSize = if (barAnimator.isShowing) barContainer.measuredHeight else 0

        // Maximum, not sum. Example: pinned showing at 120, bar showing at 80, total 120; both
        // hidden, total 0.
        val total = Math.max(barSize, pinnedSize)

        // Reported on every layout pass, even when the value has not changed.
        callback?.onUnreadCount(total)
    }
}
