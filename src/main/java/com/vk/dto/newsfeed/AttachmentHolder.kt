package com.vk.dto.newsfeed

import sova.x.attachments.Attachment

/**
 * A feed entry that carries attachments.
 */
interface AttachmentHolder {
    val attachments: List<Attachment>?
}
