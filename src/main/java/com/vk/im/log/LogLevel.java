package com.vk.im.log;

/**
 * Ordered from the most to the least verbose; a logger skips messages below the current level.
 */
public enum LogLevel {
    VERBOSE,
    DEBUG,
    WARNING,
    ERROR,
    NONE
}
