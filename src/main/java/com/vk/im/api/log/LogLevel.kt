package com.vk.im.api.log

/**
 * Ordered from the most to the least verbose; a logger drops messages below its own level.
 */
enum class LogLevel {
    VERBOSE,
    DEBUG,
    WARNING,
    ERROR,
    NONE
}
