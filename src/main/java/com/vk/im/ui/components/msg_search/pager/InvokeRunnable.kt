/*
 * Wraps a Kotlin lambda as a Runnable and discards its return value.
 */
package com.vk.im.ui.components.msg_search.pager

internal class InvokeRunnable(private val callback: () -> Any) : Runnable {
    override fun run() {
        callback()
    }
}
