package com.vk.im.engine.internal.merge.messages

/**
 * Where a message not sent yet is placed in its dialog's history: [FORCE_LATEST] always after the last message
 * stored now (a new message), [AUTO] where it stands already, or at the end if it has no place yet.
 */
enum class WeightStrategy {
    AUTO,
    FORCE_LATEST
}
