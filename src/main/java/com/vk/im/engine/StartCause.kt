/*
 * Enumerates six start causes; only PUSH has a StopCause counterpart.
 */
package com.vk.im.engine

enum class StartCause {
    APP_RESUME,
    PUSH,
    LOGIN,
    CHANGE_CONFIG,
    CLEAR_CACHE,
    EXPORT_CACHE
}
