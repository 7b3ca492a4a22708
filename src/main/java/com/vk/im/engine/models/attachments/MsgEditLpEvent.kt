/*
 * Value event that holds a dialog id, a message id and a nullable Msg.
 */
package com.vk.im.engine.models.attachments

import com.vk.im.engine.models.messages.Msg

data class MsgEditLpEvent(val dialogId: Int, val msgVkId: Int, val msg: Msg?) : LpEvent
