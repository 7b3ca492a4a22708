package com.vk.im.ui.components.dialog_header

import android.os.Bundle
import android.support.annotation.UiThread
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import com.vk.im.ui.R
import com.vk.im.ui.components.dialog_header.actions.DialogHeaderActionsPresenter
import com.vk.im.ui.components.dialog_header.edit.DialogHeaderComponent
import com.vk.im.ui.components.dialog_header.info.DialogHeaderInfoComponent
import com.vk.im.ui.utils.animators.DelayedFadeAnimator

/**
 * Обертка над шаблоном экрана диалога, обеспечивающая переключение на отображение имени участника диалога,
 * на кнопки действий над выделенными сообщениями или режим редактирования сообщения
 **/
@UiThread
internal class HeaderViews(
    private val infoCallbacks: DialogHeaderInfoComponent,
    private val actionsCallbacks: DialogHeaderActionsPresenter,
    private val editCallbacks: DialogHeaderComponent,
    view: View,
    savedInstanceState: Bundle?
) {

    // Контейнер для шаблона отображения информации о участнике диалога
    private val infoContainer: ViewGroup = view.findViewById(R.id.dialog_header_info_container)
    // Контейнер для шаблона отображения кнопок действий над выделенными сообщениями
    private val actionsContainer: ViewGroup = view.findViewById(R.id.dialog_header_actions_container)
    // Контейнер для шаблона редактирования сообщения
    private val editContainer: ViewGroup = view.findViewById(R.id.dialog_header_edit_container)

    // Анимации переключения видимости контейнеров
    private val infoAnimator = DelayedFadeAnimator(infoContainer, interpolator, ANIM_DURATION)
    /**
     * Property initializers run in declaration order, so the containers must be looked up before
     * these animators are built.
     */
    private val actionsAnimator = DelayedFadeAnimator(actionsContainer, interpolator, ANIM_DURATION)
    private val editAnimator = DelayedFadeAnimator(editContainer, interpolator, ANIM_DURATION)

    /**
     * Runs after the animators exist. Each component builds its view inside its own container, and
     * all of them receive the same saved state.
     */
    init {
        infoContainer.addView(this@HeaderViews.infoCallbacks.createView(infoContainer, savedInstanceState))
        actionsContainer.addView(actionsCallbacks.createView(actionsContainer, savedInstanceState))
        editContainer.addView(editCallbacks.createView(editContainer, savedInstanceState))
    }

    fun onStart() {
        infoCallbacks.start()
        actionsCallbacks.start()
        editCallbacks.start()
    }

    fun onStop() {
        infoCallbacks.stop()
        actionsCallbacks.stop()
        editCallbacks.stop()
    }

    /**
     * Each component destroys its view before its container drops it. The containers can take new
     * views on a later attach.
     */
    fun onDetach() {
        infoCallbacks.destroyView()
        infoContainer.removeAllViews()
        actionsCallbacks.destroyView()
        actionsContainer.removeAllViews()
        editCallbacks.destroyView()
        editContainer.removeAllViews()
    }

    /**
     * Включаем отображение шаблона информации об участнике диалога
     */
    fun setInfoVisible(animate: Boolean) {
        // Each setter shows exactly one container and hides the other two. The same animate flag
        // reaches all three, so show and hide run in one mode.
        infoAnimator.updateVisibility(animate)
        actionsAnimator.updateVisibilityImmediately(animate)
        editAnimator.updateVisibilityImmediately(animate)
    }

    /**
     * Включаем отображение "выделенной" шапки диалога для действий над выделенными сообщениями
     */
    fun setActionsVisible(animate: Boolean) {
        infoAnimator.updateVisibilityImmediately(animate)
        actionsAnimator.updateVisibility(animate)
        editAnimator.updateVisibilityImmediately(animate)
    }

    /**
     * Включаем отображение шапки редактирования сообщения
     */
    fun setEditVisible(animate: Boolean) {
        infoAnimator.updateVisibilityImmediately(animate)
        actionsAnimator.updateVisibilityImmediately(animate)
        editAnimator.updateVisibility(animate)
    }

    private companion object {
        /**
         * One interpolator is shared by every instance and all three animators.
         */
        private val interpolator = LinearInterpolator()
        private const val ANIM_DURATION = 200L
    }
}
