package com.vk.im.ui.components.chat_settings.view_controllers

import com.vk.im.engine.models.dialogs.DialogMember
import com.vk.im.ui.components.common.AvatarAction

/**
 * Events of the chat settings screen: row taps from ChatSettingsVc and the answers to its popups.
 * ViewEventsAdapter hands each one to the same-named LivePresenter2 method.
 */
interface ChatSettingsListener {
    fun onTitleClick()
    fun onEditTitleClick()
    fun onTitleChanged(text: String)
    fun onCustomTitleChanged(text: String)
    fun onRetryClick()

    fun onAvatarClick()
    fun onAvatarAction(action: AvatarAction)
    fun onAvatarActionConfirmed(action: AvatarAction)
    fun onAvatarPicked(action: AvatarAction)

    fun onNotificationsChanged(isEnabled: Boolean, disabledTo: Long)
    fun onNotifySettingsClick()

    fun onMembersClick()
    fun onMembersScreenClick()
    fun onMemberClick(member: DialogMember)
    fun onMemberRemove(member: DialogMember)
    fun onConfirmRemove()
    fun onAddMembersClick()
    fun onInviteClick()
    fun onInviteConfirmed()
    fun onSearchClick()

    fun onLeaveClick()
    fun onLeaveConfirmed()
    fun onDeleteClick()
    fun onDeleteConfirmed()
    fun onClearConfirmed()
    fun onRemoveClick()
    fun onRemoveConfirmed()
}
