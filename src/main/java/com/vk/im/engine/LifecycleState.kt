package com.vk.im.engine

/**
 * Lifecycle of an environment: IDLE until started, READY while running, SHUTTING_DOWN once stopped.
 */
enum class LifecycleState {
    IDLE,
    READY,
    SHUTTING_DOWN
}
