package com.vk.im.engine.models.attachments

/**
 * Value event that carries only a dialog id, with generated equals, hashCode and toString.
 */
data class DialogFullUpdateLpEvent(val dialogId: Int) : LpEvent
