package com.vk.im.engine.models.attachments

/**
 * Same fields as MsgDeleteTillLpEvent but a separate type, so the two never compare equal.
 */
data class MsgRestoreTillLpEvent(val dialogId: Int, val tillMsgVkId: Int) : LpEvent
