/*
 * Gathers the user, email and group ids that a batch of dialogs refers to into one new PeerIds.
 * For each dialog it first adds the dialog's own peer. If the dialog has a pinned message, it then
 * adds that message's author, and MessagePeers adds the owners of the message's attaches and the
 * authors of its forwarded messages.
 */
package com.vk.im.engine.utils.peers

import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.PeerIds
import com.vk.im.engine.models.PeerType
import com.vk.im.engine.models.dialogs.Dialog

object DialogPeers {

    @JvmStatic
    fun collectPeerIds(dialogs: Collection<Dialog>): PeerIds {
        val peerIds = PeerIds()

        for (dialog in dialogs) {
            when (dialog.peerType) {
                PeerType.USER -> peerIds.users().add(dialog.peerId)
                PeerType.EMAIL -> peerIds.emails().add(dialog.peerId)
                PeerType.GROUP -> peerIds.groups().add(dialog.peerId)
                // The chat's own id is never added here. Only the active members are added, and
                // only when chat settings exist and have a non-empty avatar.
                PeerType.CHAT -> {
                    val settings = dialog.chatSettings
                    if (settings != null && settings.avatar.isNotEmpty()) {
                        peerIds.addAll(settings.membersActive)
                    }
                }
                PeerType.UNKNOWN -> {
                }
            }

            // The pinned-message steps below run only for dialogs that have one; the others go
            // straight to the next dialog.
            val msg = dialog.pinnedMsg ?: continue

            msg.from.let {
                when (it.type) {
                    MemberType.USER -> peerIds.users().add(it.id)
                    MemberType.EMAIL -> peerIds.emails().add(it.id)
                    MemberType.GROUP -> peerIds.groups().add(it.id)
                    MemberType.UNKNOWN -> Unit
                }
            }

            MessagePeers.addAttachPeers(msg.attaches, peerIds)
            MessagePeers.addFwdPeers(msg.forwards, peerIds)
        }
        return peerIds
    }

}
