package com.vk.im.ui.components.chat_settings

import com.vk.im.engine.models.dialogs.DialogMembersList

/**
 * Display contract for the chat settings screen. As an interface it holds no state; whoever calls
 * it decides what is shown.
 */
interface ChatSettingsView {

    fun close()

    fun showContent()

    /**
     * Показать error layout
     */
    fun showError()

    /**
     * Заголовок экрана
     */
    fun showTitle(title: String)

    /**
     * Отобразить полученные данные по участникам
     */
    fun showMembers(members: DialogMembersList)
}
