/*
 * Builds the action lists for a dialog's menu and for its shortcut menu. The inputs are the
 * dialog's peer type, chat settings, pinned message, mute state and group receive flag. Each
 * function returns a new ArrayList whose order is the order of the add calls. The current time
 * from ServerTimeDiff is read only to test whether the dialog is muted.
 */
package com.vk.im.ui.components.common

import com.vk.core.extensions.addIf
import com.vk.core.network.ServerTimeDiff
import com.vk.im.engine.ImConfig
import com.vk.im.engine.models.PeerType
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.dialogs.Dialog

object DialogActionsProvider {

    @JvmStatic
    fun getDialogActions(imConfig: ImConfig?,
                         dialog: Dialog?,
                         profiles: Profiles?): List<DialogAction> {
        // Without a dialog or profiles there is nothing to decide on, so an empty list comes back.
        // A null imConfig only leaves out the invite link.
        if (dialog == null || profiles == null) return ArrayList()

        val now = ServerTimeDiff.getLocalTime()
        // Missing chat settings count as false for all three flags, so such a dialog is treated as
        // a non-channel that was neither kicked nor left.
        val isChannel = dialog.chatSettings?.isChannel ?: false
        val isKicked = dialog.chatSettings?.isKicked ?: false
        val isLeft = dialog.chatSettings?.isLeft ?: false

        val actions = ArrayList<DialogAction>()

        actions.add(DialogAction.SHOW_ATTACHES)
        if (!isChannel) actions += DialogAction.CLEAR_HISTORY

        // Invite link
        if (imConfig?.proxyEnabled == true && isChannel) actions += DialogAction.CHANNEL_INVITE_LINK

        // Pinned msg
        if (dialog.pinnedMsg != null) {
            // Exactly one of SHOW and HIDE is added, chosen by isPinnedHidden; channels never get
            // DETACH.
            actions.addIf(DialogAction.PINNED_MSG_DETACH, !isChannel)
            actions.addIf(DialogAction.PINNED_MSG_SHOW, dialog.isPinnedHidden)
            actions.addIf(DialogAction.PINNED_MSG_HIDE, !dialog.isPinnedHidden)
        }

        // Open profile
        if (dialog.hasPeerType(PeerType.USER)) {
            actions.add(DialogAction.OPEN_USER_PROFILE)
        }
        if (dialog.hasPeerType(PeerType.GROUP)) {
            actions.add(DialogAction.OPEN_GROUP_PROFILE)
            // Group
            val group = profiles.groups[dialog.peerId]
            if (group != null) {
                actions.addIf(DialogAction.MSGS_RECEIVE_ENABLED_OFF, group.isMsgReceiveEnabled)
                actions.addIf(DialogAction.MSGS_RECEIVE_ENABLED_ON, !group.isMsgReceiveEnabled)
            }
        }

        // Chat
        if (dialog.hasPeerType(PeerType.CHAT)) {
            actions.addIf(DialogAction.CHAT_SETTINGS, !isChannel)
            if (isChannel) {
                // Kicked members get neither leave nor return. Example: isLeft true and isKicked
                // false gives RETURN_TO_CHANNEL here, and RETURN in a plain chat.
                actions.addIf(DialogAction.RETURN_TO_CHANNEL, !isKicked && isLeft)
                actions.addIf(DialogAction.LEAVE_CHANNEL, !isKicked && !isLeft)
            } else {
                actions.addIf(DialogAction.RETURN, !isKicked && isLeft)
                actions.addIf(DialogAction.LEAVE, !isKicked && !isLeft)
            }
        }

        // Notifications
        if (dialog.isPeerTypeEnabled(PeerType.GROUP)) {
            // One toggle is added, judged at now: NOTIFICATIONS_ON while unmuted,
            // NOTIFICATIONS_OFF while muted.
            actions.addIf(DialogAction.NOTIFICATIONS_ON, !dialog.isMuted(now))
            actions.addIf(DialogAction.NOTIFICATIONS_OFF, dialog.isMuted(now))
        }
        return actions
    }

    @JvmStatic
    fun getShortcutDialogActions(dialog: Dialog,
                                 profiles: Profiles): List<DialogAction> {
        // Unlike getDialogActions, the arguments are non-null, and the group is resolved only when
        // peerType is exactly GROUP.
        val now = ServerTimeDiff.getLocalTime()
        val group = when (dialog.peerType) {
            PeerType.GROUP -> profiles.groups[dialog.peerId]
            else -> null
        }
        val chatSettings = dialog.chatSettings
        val actions = ArrayList<DialogAction>()

        actions += DialogAction.CREATE_SHORTCUT
        if (dialog.isPeerTypeEnabled(PeerType.CHAT)) {
            actions += DialogAction.CLEAR_HISTORY
        }

        // Mute toggle
        if (dialog.isPeerTypeEnabled(PeerType.GROUP)) {
            actions.addIf(DialogAction.NOTIFICATIONS_OFF, dialog.isMuted(now))
            actions.addIf(DialogAction.NOTIFICATIONS_ON, !dialog.isMuted(now))
        }

        // Can receive messages
        if (dialog.hasPeerType(PeerType.GROUP) && group != null) {
            actions.addIf(DialogAction.MSGS_RECEIVE_ENABLED_OFF, group.isMsgReceiveEnabled)
            actions.addIf(DialogAction.MSGS_RECEIVE_ENABLED_ON, !group.isMsgReceiveEnabled)
        }

        // Runs only with loaded chat settings. Example: a channel that was left gets CLEAR_HISTORY
        // and RETURN_TO_CHANNEL, and a joined channel gets LEAVE_CHANNEL. A plain chat gets
        // CLEAR_HISTORY plus RETURN if left, or CLEAR_HISTORY_AND_LEAVE otherwise.
        if (dialog.hasPeerType(PeerType.CHAT) && chatSettings != null) {
            val isChannel = chatSettings.isChannel
            if (isChannel) {
                actions.addIf(DialogAction.LEAVE_CHANNEL, !chatSettings.isLeft)
                actions.addIf(DialogAction.CLEAR_HISTORY, chatSettings.isLeft)
                actions.addIf(DialogAction.RETURN_TO_CHANNEL, chatSettings.isLeft)
            } else {
                actions += DialogAction.CLEAR_HISTORY
                actions.addIf(DialogAction.RETURN, chatSettings.isLeft)
                actions.addIf(DialogAction.CLEAR_HISTORY_AND_LEAVE, !chatSettings.isLeft)
            }
        }
        return actions
    }

}
