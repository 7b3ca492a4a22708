/*
 * Value event pairing a dialog id with a nullable Member; a null member still forms a valid event.
 */
package com.vk.im.engine.models.attachments

import com.vk.im.engine.models.Member

data class DialogMemberAddLpEvent(val dialogId: Int, val member: Member?) : LpEvent
