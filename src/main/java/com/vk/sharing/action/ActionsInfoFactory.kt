package com.vk.sharing.action

import sova.api.VideoFile

/** Makes the [ActionsInfo] of a share sheet: the text sent with a video. */
object ActionsInfoFactory {
    @JvmStatic
    fun forVideo(video: VideoFile): ActionsInfo = ActionsInfo.Builder().text(video.title ?: "").build()
}
