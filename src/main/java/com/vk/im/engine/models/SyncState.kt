package com.vk.im.engine.models

/**
 * State of the long poll sync.
 */
enum class SyncState {
    DISCONNECTED,
    CONNECTING,
    REFRESHING,
    CONNECTED
}
