/*
 * A MediaPolicy whose getVideoUri always throws NotImplementedError, so it must never be asked for
 * a story video URI.
 */
package com.vk.im.engine.utils

import android.net.Uri
import com.vk.im.engine.models.MediaPolicy
import com.vk.im.engine.models.attaches.AttachStory

object StoryVideoUriStub : MediaPolicy {
    override fun getVideoUri(params: AttachStory.VideoParams): Uri {
        throw NotImplementedError()
    }
}
