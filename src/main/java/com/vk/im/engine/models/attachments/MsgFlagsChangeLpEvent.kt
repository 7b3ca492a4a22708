package com.vk.im.engine.models.attachments

/**
 * Flags of a message were set; for an outgoing change msgId is the message the peer has read till.
 */
data class MsgFlagsChangeLpEvent(val peerId: Int, val msgId: Int, val isOutgoing: Boolean) : LpEvent
