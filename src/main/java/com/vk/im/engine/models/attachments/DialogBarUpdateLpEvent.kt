/*
 * Value event that carries only a dialog id; instances with equal ids compare equal.
 */
package com.vk.im.engine.models.attachments

data class DialogBarUpdateLpEvent(val dialogId: Int) : LpEvent
