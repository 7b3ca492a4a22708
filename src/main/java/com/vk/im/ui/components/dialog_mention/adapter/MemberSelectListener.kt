/*
 * Callback from MentionView to MentionComponent when a member is selected.
 */
package com.vk.im.ui.components.dialog_mention.adapter

import com.vk.im.engine.models.Member

internal interface MemberSelectListener {
    fun onMemberSelected(member: Member)
}
