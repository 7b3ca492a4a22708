/*
 * Receives the result of an album membership check, stores the Boolean in controller.video.added
 * and notifies every listener of the controller; errors change nothing.
 */
package com.vk.video

import android.content.Context

class AlbumCheckCallback(private val controller: VideoFileController, private val dialogContext: Context, superContext: Context) : ApiErrorObserver<Boolean>(superContext) {
    override fun onSuccess(t: Boolean) {
        controller.video.added = t
        controller.listeners.forEach { l -> l.onVideoChanged(controller.video) }
    }

    override fun onError(e: Throwable) {
    }
}
