package com.vk.im.ui.components.viewcontrollers.dialog_header.info

/**
 * The sync state the chat header shows in place of the subtitle.
 */
enum class RefreshInfo {
    CONNECTED, REFRESHING, CONNECTING, WAIT_FOR_NETWORK, DISCONNECTED
}
