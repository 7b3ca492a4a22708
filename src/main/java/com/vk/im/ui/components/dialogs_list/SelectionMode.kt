package com.vk.im.ui.components.dialogs_list

/**
 * OPEN opens the picked dialog; CHOOSE returns it to the caller.
 */
enum class SelectionMode {
    OPEN, CHOOSE
}
