package com.vk.im.engine.models.attaches.upload

import com.vk.im.engine.models.Image

/** A document as docs.save stored it (a file or a graffiti); preview holds the graffiti image. */
class Document(
        val id: Int,
        val ownerId: Int,
        val title: String,
        val accessDate: Long,
        val size: Int,
        val ext: String
) {
    var preview: List<Image> = emptyList()
}
