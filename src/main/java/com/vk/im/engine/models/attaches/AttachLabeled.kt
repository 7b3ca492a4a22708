package com.vk.im.engine.models.attaches

/**
 * A labeled message attach.
 */
interface AttachLabeled {
    /**
     * May be null, so callers must handle a missing label.
     */
    val label: String?
}
