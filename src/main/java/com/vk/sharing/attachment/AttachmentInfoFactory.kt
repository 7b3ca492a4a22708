package com.vk.sharing.attachment

import com.vk.im.engine.models.attaches.AttachVideo
import sova.api.VideoFile

/** Makes the [AttachmentInfo] of a shared video: its page link. */
object AttachmentInfoFactory {
    const val TYPE_VIDEO = 2

    @JvmStatic
    fun fromVideo(video: VideoFile): AttachmentInfo =
            AttachmentInfo.Builder(TYPE_VIDEO)
                    .put("link", AttachVideo().also { it.ownerId = video.ownerId; it.id = video.videoId }.url)
                    .put("title", video.title)
                    .build()
}
