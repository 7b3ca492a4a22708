/*
 * Supplies a value of type T each time get is called.
 */
package com.vk.im.api.utils

interface Provider<out T> {
    fun get(): T
}
