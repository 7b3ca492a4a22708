package com.vk.sharing.attachment

import sova.api.Document

/**
 * Makes the [AttachmentInfo] that Sharing sends.
 */
object AttachmentFactory {

    /**
     * A document: with [asFile] its url is a file on this device and the file itself is shared,
     * otherwise its link.
     */
    @JvmStatic
    fun create(doc: Document, asFile: Boolean): AttachmentInfo =
            AttachmentInfo.Builder(AttachmentInfo.TYPE_DOCUMENT)
                    .put(if (asFile) "file" else "link", doc.url)
                    .put("ext", doc.ext)
                    .build()
}
