package com.vk.im.engine.models

import android.net.Uri
import com.vk.im.engine.models.attaches.AttachStory

/**
 * Turns the recorded video of a story into the file to upload (ImConfig.mediaPolicy).
 */
interface MediaPolicy {
    fun getVideoUri(params: AttachStory.VideoParams): Uri
}
