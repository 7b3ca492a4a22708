package com.vk.im.ui.components.common

/**
 * An action on selected messages, offered by MsgActionsProvider and handled by the list and header.
 */
enum class MsgAction {
    RETRY, REPLY, FORWARD, COPY, EDIT, DELETE, SPAM, PIN, UNPIN
}
