package com.vk.sharing.attachment

import sova.api.VideoFile

/** Makes the [AttachmentInfo] of a shared video: its page link. */
object AttachmentInfoFactory {
    const val TYPE_VIDEO = 2

    @JvmStatic
    fun fromVideo(video: VideoFile): AttachmentInfo =
            AttachmentInfo.Builder(TYPE_VIDEO)
                    .put("link", "https://vk.com/video${video.ownerId}_${video.videoId}")
                    .put("title", video.title)
                    .build()
}
