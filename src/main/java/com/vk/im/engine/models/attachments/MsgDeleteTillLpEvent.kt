/*
 * Value event that holds a dialog id and a tillMsgVkId message id bound.
 */
package com.vk.im.engine.models.attachments

data class MsgDeleteTillLpEvent(val dialogId: Int, val tillMsgVkId: Int) : LpEvent
