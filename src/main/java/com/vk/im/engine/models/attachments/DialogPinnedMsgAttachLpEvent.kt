/*
 * Value event that holds a dialog id and a cnvMsgId; equality needs both ints to match.
 */
package com.vk.im.engine.models.attachments

data class DialogPinnedMsgAttachLpEvent(val dialogId: Int, val cnvMsgId: Int) : LpEvent
