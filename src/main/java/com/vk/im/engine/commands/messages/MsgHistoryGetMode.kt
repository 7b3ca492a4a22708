package com.vk.im.engine.commands.messages

/**
 * Where a history page is anchored: after a weight or a server id, around a weight or a server id,
 * or around the first unread message.
 */
enum class MsgHistoryGetMode {
    SINCE_WEIGHT,
    SINCE_VK_ID,
    AROUND_WEIGHT,
    AROUND_VK_ID,
    AROUND_UNREAD
}
