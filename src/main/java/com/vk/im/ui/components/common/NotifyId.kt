package com.vk.im.ui.components.common

/**
 * A short notice the views show to the user.
 */
enum class NotifyId {
    COPY_TO_CLIPBOARD_DONE
}
