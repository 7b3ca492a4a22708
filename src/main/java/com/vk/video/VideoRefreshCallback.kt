package com.vk.video

import android.content.Context

// Updates the "added" flag of the video after it was removed or moved
@Suppress("UNCHECKED_CAST")
class VideoRefreshCallback(private val controller: VideoPostController, context: Context, observerContext: Context)
    : ApiErrorObserver<Any>(observerContext) {
    override fun onError(e: Throwable) {}

    /**
     * Errors are ignored, so the added flag keeps its last value. The server answer replaces the
     * local flag directly.
     */
    override fun onSuccess(t: Any) {
        val state = t as Boolean

        controller.video.added = state
        for (view in controller.listeners) {
            view.onVideoChanged(controller.video)
        }
    }
}
