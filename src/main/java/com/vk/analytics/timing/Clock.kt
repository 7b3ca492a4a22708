/*
 * Gives the wall-clock time in milliseconds, and LivePresenter2 reads its time through it.
 */
package com.vk.analytics.timing

object Clock {
    @JvmStatic
    fun now(): Long {
        return System.currentTimeMillis()
    }
}
