/*
 * Adapts a Kotlin function to Runnable by calling it on each run.
 */
package com.vk.im.ui.views.sticker

internal class InvokeRunnable constructor(private val function: () -> Unit) : Runnable {

    override fun run() {
        function()
    }
}
