package com.vk.im.engine.models.attachments

/**
 * Flags of a message were reset.
 */
data class MsgFlagsResetLpEvent(val peerId: Int, val msgId: Int, val isOutgoing: Boolean) : LpEvent
