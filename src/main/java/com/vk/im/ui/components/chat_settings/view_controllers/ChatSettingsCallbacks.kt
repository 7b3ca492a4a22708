/*
 * Declares the events that chat settings rows raise. View holders such as AddMembersVh call these
 * methods, and ChatSettingsVc's VcCallbacks implements them to forward or handle each one.
 */
package com.vk.im.ui.components.chat_settings.view_controllers

import com.vk.im.engine.models.dialogs.DialogMember

interface ChatSettingsCallbacks {
    fun onAvatarClick()
    fun onAddMembersClick()
    fun onNotificationsToggled( enabled: Boolean)
    fun onMembersClick()
    fun onMemberClick( member: DialogMember)
    fun onInviteClick()
    fun onMemberRemove( member: DialogMember)
    fun onLeaveClick()
    fun onDeleteClick()
    fun onTitleChanged( title: String)
    fun onCustomTitleChanged( title: String)
    fun onRemoveClick()
}
