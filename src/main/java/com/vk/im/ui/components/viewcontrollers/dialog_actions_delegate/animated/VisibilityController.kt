package com.vk.im.ui.components.viewcontrollers.dialog_actions_delegate.animated

interface VisibilityController {

    /**
     * True while shown or animating in; false during a hide animation.
     */
    fun isShown(): Boolean

    /**
     * Показ списка действий, с анимацией или без
     */
    fun show(isAnimated: Boolean)

    /**
     * Скрытие списка действий, с анимацией или без
     */
    fun hide(isAnimated: Boolean)

}
