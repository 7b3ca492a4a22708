/*
 * Wraps a Kotlin lambda as a Runnable that calls it on run.
 */
package com.vk.webapp.helpers

internal class CallbackRunnable(private val action: () -> Unit) : Runnable {
    override fun run() {
        action()
    }
}
