package com.vk.im.engine.models.attachments

/**
 * The flags of the mask were reset on dialogId.
 */
data class DialogFlagsLpEvent(val dialogId: Int, val flags: Int) : LpEvent
