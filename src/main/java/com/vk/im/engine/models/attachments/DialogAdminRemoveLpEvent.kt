/*
 * Value event with the same shape as DialogAdminAddLpEvent: a dialog id plus a nullable Member.
 */
package com.vk.im.engine.models.attachments

import com.vk.im.engine.models.Member

data class DialogAdminRemoveLpEvent(val dialogId: Int, val member: Member?) : LpEvent
