package com.vk.im.ui.components.dialog_header

import com.vk.im.engine.models.messages.Msg

/**
 * Слушатель нажатий и переключения состояний в секции шапки
 *
 */
interface HeaderCallbacks {
    /**
     * Обработчик нажатия в информационном блоке шапки
     */
    fun onEditFinished()

    /**
     * Обработчик обновления набора сообщений в режиме многоселекта
     *
     * [messages] Набор сообщений, полученный блоком действий
     */
    fun onActionsUpdated(messages: List<Msg>)

    /**
     * Обработчик отмены редактирования сообщения
     */
    fun onEditCancelled()

    /**
     * Обработчик удаления всех сообщений из режима многоселекта - выход из режима многоселекта сообщений
     */
    fun onActionsEmpty()
}
