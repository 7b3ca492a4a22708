/*
 * Value event that pairs a dialog id with a nullable Member, shaped like the member-add event.
 */
package com.vk.im.engine.models.attachments

import com.vk.im.engine.models.Member

data class DialogMemberRemoveLpEvent(val dialogId: Int, val member: Member?) : LpEvent
