package com.vk.common.lifecycle

/**
 * Told when the app comes to the front and when it leaves it, with the time in milliseconds.
 */
interface AppUseListener {
    fun openApp(time: Long)

    fun closeApp(time: Long)
}
