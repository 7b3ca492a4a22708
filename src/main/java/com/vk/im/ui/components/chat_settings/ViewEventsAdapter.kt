/*
 * Bridges the chat settings view controllers to the presenter. Every ChatSettingsListener callback
 * is forwarded with the same arguments to the method of the same name on LivePresenter2. The class
 * adds no filtering, state or thread switching of its own.
 */
package com.vk.im.ui.components.chat_settings

import android.support.annotation.UiThread
import com.vk.im.engine.models.dialogs.DialogMember
import com.vk.im.ui.components.common.AvatarAction
import com.vk.im.ui.components.chat_settings.view_controllers.ChatSettingsListener

/**
 * Calls run on whichever UI thread invokes the listener. The property named adapter holds the
 * LivePresenter2.
 */
@UiThread
class ViewEventsAdapter(private val adapter: LivePresenter2) : ChatSettingsListener {

    override fun onTitleClick() = adapter.onTitleClick()
    override fun onRetryClick() = adapter.onRetryClick()
    /**
     * Expression bodies return whatever the presenter method returns, so the listener signatures
     * must stay in step with the presenter's.
     */
    override fun onAvatarAction(action: AvatarAction) = adapter.onAvatarAction(action)
    override fun onAvatarPicked(action: AvatarAction) = adapter.onAvatarPicked(action)
    override fun onTitleChanged(text: String) = adapter.onTitleChanged(text)
    override fun onAvatarClick() = adapter.onAvatarClick()
    /**
     * Both values pass through unchanged, and disabledTo is not checked against isEnabled here.
     */
    override fun onNotificationsChanged(isEnabled: Boolean, disabledTo: Long) = adapter.onNotificationsChanged(isEnabled, disabledTo)
    override fun onMembersClick() = adapter.onMembersClick()
    override fun onInviteClick() = adapter.onInviteClick()
    override fun onMemberClick(member: DialogMember) = adapter.onMemberClick(member)
    override fun onLeaveClick() = adapter.onLeaveClick()
    override fun onDeleteClick() = adapter.onDeleteClick()
    override fun onMemberRemove(member: DialogMember) = adapter.onMemberRemove(member)
    override fun onRemoveClick() = adapter.onRemoveClick()
    override fun onSearchClick() = adapter.onSearchClick()
    override fun onEditTitleClick() = adapter.onEditTitleClick()
    override fun onNotifySettingsClick() = adapter.onNotifySettingsClick()
    override fun onMembersScreenClick() = adapter.onMembersScreenClick()
    override fun onCustomTitleChanged(text: String) = adapter.onCustomTitleChanged(text)
    /**
     * Each Confirmed callback maps to its own presenter method, separate from the click that comes
     * before it, for example onLeaveClick versus onLeaveConfirmed.
     */
    override fun onAvatarActionConfirmed(action: AvatarAction) = adapter.onAvatarActionConfirmed(action)
    override fun onConfirmRemove() = adapter.onConfirmRemove()
    override fun onAddMembersClick() = adapter.onAddMembersClick()
    override fun onInviteConfirmed() = adapter.onInviteConfirmed()
    override fun onLeaveConfirmed() = adapter.onLeaveConfirmed()
    override fun onDeleteConfirmed() = adapter.onDeleteConfirmed()
    override fun onClearConfirmed() = adapter.onClearConfirmed()
    override fun onRemoveConfirmed() = adapter.onRemoveConfirmed()
}
