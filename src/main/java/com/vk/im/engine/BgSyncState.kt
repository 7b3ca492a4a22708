package com.vk.im.engine

/**
 * State of the background (long poll) sync of an environment.
 */
enum class BgSyncState {
    IDLE,
    LAUNCHING,
    ACTIVE
}
