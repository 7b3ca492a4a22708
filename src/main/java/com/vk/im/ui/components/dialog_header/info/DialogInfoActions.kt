/*
 * Receives the header view controller's callbacks and forwards each one to the owning
 * DialogHeaderInfoComponent, almost always as a single call. Only the avatar and user clicks do
 * work of their own. They read the current dialog and its profiles from the component's state and
 * choose which component method to call. They do nothing when the dialog or profile is not loaded.
 */
package com.vk.im.ui.components.dialog_header.info

import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.PeerType
import com.vk.im.ui.components.viewcontrollers.dialog_header.info.DialogInfoViewController

/**
 * Holds no state of its own, and every decision reads component.state at call time, so results
 * follow whatever the component last loaded.
 */
internal class DialogInfoActions(private val component:DialogHeaderInfoComponent):DialogInfoViewController.Callback
{
    // DIALOG HEADER

    override fun onHeaderClick()
    {
        component.onHeaderClick()
    }

    override fun onAvatarClick()
    {
        // Returns early when state.dialogId has no loaded dialog, so a click before loading
        // finishes is ignored.
        val dialog = component.state.getDialog()?:return

        when(dialog.peerType)
        {
            // The dialog is looked up again here, and a chat whose chatSettings is null does
            // nothing.
            PeerType.CHAT -> component.state.getDialog()?.let { dialog ->

                dialog.chatSettings?.let { settings ->

                    if(!settings.isChannel)
                        // Ordinary chats open the chat, while channels route to their owner: a
                        // group owner goes to onMemberLongClick, a user owner to onMemberClick,
                        // and any other owner type is ignored.
                        component.onChatOpen()
                    else
                    {
                        if(settings.owner.type==MemberType.GROUP)
                            component.onMemberLongClick(settings.owner.id)
                        else if(settings.owner.type==MemberType.USER)
                            component.onMemberClick(settings.owner.id)
                    }
                }
            }

            // For one-to-one dialogs, peerId is the key into the users map, and the click is
            // ignored if that profile is not loaded.
            PeerType.USER -> component.state.members.users.getValue(dialog.peerId)?.let { user ->
                component.onMemberClick(user.id)
            }

            // Same lookup in the groups map; a loaded group is passed by id to onMemberLongClick.
            PeerType.GROUP -> component.state.members.groups.getValue(dialog.peerId)?.let { group ->
                component.onMemberLongClick(group.id)
            }

            else -> Unit
        }
    }

    override fun onUserClick()
    {
        // Passes the whole User object rather than an id, and only when both the dialog and the
        // peer's user profile are loaded.
        component.state.getDialog()?.let { dialog ->

            component.state.members.users.getValue(dialog.peerId)?.let { user ->
                component.onUserClick(user)
            }
        }
    }

    override fun onChatLeave()
    {
        component.onChatLeave()
    }

    override fun onChatOpen()
    {
        component.onChatOpen()
    }

    // DIALOG ACTIONS

    override fun setDialogPinned(pinned:Boolean)
    {
        component.setDialogPinned(pinned)
    }

    override fun setSoundEnabled(enabled:Boolean)
    {
        component.setSoundEnabled(enabled)
    }

    override fun pinMessage()
    {
        component.startMuteRequest()
    }

    override fun unpinMessage()
    {
        component.startSoundRequest()
    }

    override fun detachPinnedMessage()
    {
        component.detachPinnedMessage()
    }

    override fun cancelDetachPinnedMessage()
    {
        component.cancelDetachPinnedMessage()
    }

    override fun clearDialog()
    {
        component.clearDialog()
    }

    override fun cancelClearDialog()
    {
        component.cancelClearDialog()
    }

    // The start methods forward to the component's Task-suffixed methods, while the cancel methods
    // forward to methods of the same name.
    override fun startMuteRequest()
    {
        component.startMuteRequestTask()
    }

    override fun cancelMuteRequest()
    {
        component.cancelMuteRequest()
    }

    override fun startSoundRequest()
    {
        component.startSoundRequestTask()
    }

    override fun cancelSoundRequest()
    {
        component.cancelSoundRequest()
    }

    // МЕНЮ

    override fun onSettingsClick()
    {
        component.onSettingsClick()
    }
}
