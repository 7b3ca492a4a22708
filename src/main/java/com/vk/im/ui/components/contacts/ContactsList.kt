package com.vk.im.ui.components.contacts

import com.vk.im.engine.models.users.User

/**
 * Структура, описывающая список контактов на экране:
 *  [fullCount] - полное количество контактов
 *  [hintsCount] - количество контактов, по которым сделан хинт
 *  [users] - список контактов
 */
data class ContactsList(
        var headers: List<Any?> = emptyList(),
        var users: List<User> = emptyList(),
        var mode: Mode = Mode.SINGLE_SELECT,
        var hintsCount: Int = 0,
        var fullCount: Int? = null) {

    /**
     * Selection mode for the contact list. A new ContactsList starts in SINGLE_SELECT unless mode
     * is given.
     */
    enum class Mode {
        SINGLE_SELECT,
        MULTI_SELECT
    }
}
