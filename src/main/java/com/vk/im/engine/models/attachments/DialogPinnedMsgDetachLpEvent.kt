package com.vk.im.engine.models.attachments

/**
 * Value event with only a dialog id and no message id, unlike the attach event.
 */
data class DialogPinnedMsgDetachLpEvent(val dialogId: Int) : LpEvent
