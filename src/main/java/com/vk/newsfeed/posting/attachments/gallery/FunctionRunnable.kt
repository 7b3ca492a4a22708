/*
 * Wraps a Kotlin lambda so it can be passed wherever a Runnable is expected.
 */
package com.vk.newsfeed.posting.attachments.gallery

internal class FunctionRunnable(private val function: () -> Unit) : Runnable {

    override fun run() {
        function()
    }
}
