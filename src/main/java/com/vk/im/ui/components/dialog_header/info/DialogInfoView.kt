/*
 * Callback contract for header clicks and member actions, keyed by peer, group, user or member
 * ids.
 */
package com.vk.im.ui.components.dialog_header.info

import com.vk.im.engine.models.users.User

interface DialogInfoView
{
    fun onHeaderClick()

    fun onAvatarClick(peerId:Int)

    fun onGroupClick(groupId:Long)

    fun onUserClick(user:User)

    fun onMemberRemoved(dialogId:Int)

    fun onGroupLeave(memberId:Long)

    fun onMenuClick(peerId:Int)
}
