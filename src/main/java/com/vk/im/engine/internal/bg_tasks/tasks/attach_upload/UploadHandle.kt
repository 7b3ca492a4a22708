/*
 * Pairs the attach returned when an upload starts with the future of the running upload, which can
 * be polled or blocked on.
 */
package com.vk.im.engine.internal.bg_tasks.tasks.attach_upload

import com.vk.im.engine.models.attaches.Attach
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future

class UploadHandle(val attach: Attach,
                   private val future: Future<*>) {

    @Throws(InterruptedException::class, ExecutionException::class)
    fun await() {
        // Blocks until the upload ends. A failed upload surfaces as ExecutionException.
        future.get()
    }

    fun isDone(): Boolean {
        return future.isDone
    }
}
