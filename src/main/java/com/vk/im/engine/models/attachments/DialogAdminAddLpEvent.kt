/*
 * Immutable value event pairing a dialog id with an optional Member; data class equality compares
 * both.
 */
package com.vk.im.engine.models.attachments

import com.vk.im.engine.models.Member

data class DialogAdminAddLpEvent(val dialogId: Int, val member: Member?) : LpEvent
