package com.vk.im.engine.models.attaches.upload

import com.vk.im.engine.models.ImageList

/** A message photo as photos.saveMessagesPhoto stored it. */
class PhotoAttach(
        val id: Int,
        val album_id: Int,
        val owner_id: Int,
        val images: ImageList,
        val text: String,
        val created: Long
) {
    val albumId: Int
        get() = album_id
}
