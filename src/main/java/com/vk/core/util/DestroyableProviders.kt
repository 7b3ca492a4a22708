package com.vk.core.util

/**
 * Util class for DestroyableProvider creation
 */
object DestroyableProviders {

    /**
     * Creates lazy DestroyableProvider
     */
    @JvmStatic
    fun <R> create(block: () -> R): DestroyableProvider<R> = LazyDestroyableProvider(block)
}
