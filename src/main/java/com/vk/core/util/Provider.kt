package com.vk.core.util

/**
 * Simple functional interface that only provides
 * method to retrieving its content
 */
interface Provider<out T> {

    /**
     * Whether each call creates or reuses a value depends on the implementation.
     */
    fun get(): T
}
