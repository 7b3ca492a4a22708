/*
 * Callback from MentionAdapter to MentionView when a member row is clicked.
 */
package com.vk.im.ui.components.dialog_mention.adapter

import com.vk.im.engine.models.Member

internal interface MemberClickListener {

    fun onMemberClick(member: Member)
}
