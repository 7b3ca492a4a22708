package com.vk.im.ui.components.dialogs_list

/**
 * Where a filter change came from. Unread-button taps are split by whether the list was empty.
 */
enum class ChangeFilterSource {

    /**
     * Пользователь выбрал новую фильтрацию в селекторе
     */
    SELECTOR,

    /**
     * Пользователь нажал на кнопку не прочитанных диалогов, когда список диалогов не пуст
     */
    LIST_UNREAD_WITH_ITEMS,

    /**
     * Пользователь нажал на кнопку не прочитанных диалогов, когда список диалогов пуст
     */
    LIST_UNREAD_EMPTY
}
