/*
 * Lists the dialog-level actions that DialogActionsProvider may offer; the provider appends them
 * in its own order, not the order declared here.
 */
package com.vk.im.ui.components.common

enum class DialogAction {
    OPEN_USER_PROFILE,
    OPEN_GROUP_PROFILE,

    CHAT_SETTINGS,
    CREATE_SHORTCUT,

    PINNED_MSG_HIDE,
    PINNED_MSG_SHOW,
    PINNED_MSG_DETACH,

    SHOW_ATTACHES,

    NOTIFICATIONS_ON,
    NOTIFICATIONS_OFF,

    MSGS_RECEIVE_ENABLED_ON,
    MSGS_RECEIVE_ENABLED_OFF,

    CHANNEL_INVITE_LINK,

    CLEAR_HISTORY,
    CLEAR_HISTORY_AND_LEAVE,
    LEAVE,
    LEAVE_CHANNEL,
    RETURN,
    RETURN_TO_CHANNEL,
}
