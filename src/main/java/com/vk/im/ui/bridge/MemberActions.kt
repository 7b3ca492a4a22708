/*
 * Host-implemented actions on members. They open a user, a member or a dialog member, open a list
 * of member ids with optional multiselect and a request number, and remove a member.
 */
package com.vk.im.ui.bridge

import android.content.Context
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.dialogs.DialogMember
import com.vk.navigation.ActivityHost

interface MemberActions {
    fun openUser(context: Context, userId: Int)
    fun openMember(context: Context, member: Member)
    fun openDialogMember(context: Context, member: DialogMember)
    fun openMemberList(host: ActivityHost, memberIds: List<Int>, isMultiselect: Boolean, reqNum: Int)
    fun removeMember(context: Context, memberId: Int)
}
