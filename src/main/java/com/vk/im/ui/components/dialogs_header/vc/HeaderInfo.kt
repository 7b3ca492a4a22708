package com.vk.im.ui.components.dialogs_header.vc

/**
 * The connection state the dialogs header shows.
 */
enum class HeaderInfo {
    CONNECTED, REFRESHING, CONNECTING, WAIT_FOR_NETWORK
}
