package com.vk.sharing.action

import sova.api.VideoFile
import sova.x.NewsEntry

/** Makes the [ActionsInfo] of a share sheet: the text sent with a video or a post. */
object ActionsInfoFactory {
    @JvmStatic
    fun forVideo(video: VideoFile): ActionsInfo = ActionsInfo.Builder().text(video.title ?: "").build()

    @JvmStatic
    fun forPost(post: NewsEntry): ActionsInfo = ActionsInfo.Builder().text(post.text ?: "").build()
}
