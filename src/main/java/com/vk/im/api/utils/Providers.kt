/*
 * Builds a Provider that gives each thread its own value from factory.
 */
package com.vk.im.api.utils

fun <T> create(factory: () -> T): Provider<T> {
    return ThreadLocalProvider(factory)
}
