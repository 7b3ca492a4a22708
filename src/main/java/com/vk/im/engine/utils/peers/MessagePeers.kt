/*
 * Collects the user, email and group ids that messages refer to into a PeerIds. collectPeerIds
 * passes each message to addMsgPeers, which always adds the sender. It then adds the invited or
 * kicked member for those service messages, or, for user messages, the owners of their attaches
 * and the authors of their forwarded messages. DialogPeers reuses the attach and forward helpers
 * for pinned messages.
 */
package com.vk.im.engine.utils.peers

import android.annotation.SuppressLint
import com.vk.im.engine.internal.IdValidator
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.PeerIds
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachArticle
import com.vk.im.engine.models.attaches.AttachStory
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgChatMemberInvite
import com.vk.im.engine.models.messages.MsgChatMemberKick
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.models.users.UserNameCase

object MessagePeers {

    @JvmStatic
    fun collectPeerIds(messages: Collection<Msg>): PeerIds {
        val peerIds = PeerIds()
        for (msg in messages) {
            addMsgPeers(msg, peerIds)
        }
        return peerIds
    }

    /**
     * Adds to the PeerIds it is given. The branches are exclusive, so each message contributes its
     * sender plus at most one branch's ids.
     */
    fun addMsgPeers(msg: Msg, peerIds: PeerIds) {
        addMemberPeers(msg.from, UserNameCase.NOM, peerIds)

        if (msg is MsgChatMemberInvite) {
            addMemberPeers(msg.member, UserNameCase.ACC, peerIds)
        } else if (msg is MsgChatMemberKick) {
            addMemberPeers(msg.member, UserNameCase.ACC, peerIds)
        } else if (msg is MsgFromUser) {
            addAttachPeers(msg.attaches, peerIds)
            addFwdPeers(msg.forwards, peerIds)
        }
    }

    @JvmStatic
    @SuppressLint("CheckResult")
    fun addAttachPeers(list: List<Attach>, peerIds: PeerIds) {
        for (attach in list) {
            // An owner passes if either validator accepts it. Only article and story attaches
            // contribute, and an owner id of zero adds nothing.
            if (IdValidator.isValidId(attach.ownerId) || IdValidator.isValidLongId(attach.ownerId.toLong())) {
                if (attach is AttachArticle || attach is AttachStory) {
                    // A negative owner id is stored as a positive group id. For example, owner -15
                    // adds group 15, while owner 42 adds user 42.
                    if (attach.ownerId < 0) {
                        peerIds.groups().add(-attach.ownerId)
                    } else if (attach.ownerId > 0) {
                        peerIds.users().add(attach.ownerId)
                    }
                }
            }
        }
    }

    @JvmStatic
    fun addFwdPeers(list: List<FwdMsg>, peerIds: PeerIds) {
        for (fwdMsg in list) {
            addMemberPeers(fwdMsg.from, UserNameCase.NOM, peerIds)
            // Recurses into nested forwards, so the authors at every level of a forward chain are
            // added, and the depth of the recursion equals the depth of the nesting.
            addFwdPeers(fwdMsg.forwards, peerIds)
        }
    }

    @JvmStatic
    @SuppressLint("CheckResult")
    private fun addMemberPeers(member: Member, unc: UserNameCase, peerIds: PeerIds) {
        // A member of type UNKNOWN adds nothing.
        when (member.type) {
            MemberType.USER -> peerIds.users().add(member.id)
            MemberType.EMAIL -> peerIds.emails().add(member.id)
            MemberType.GROUP -> peerIds.groups().add(member.id)

            MemberType.UNKNOWN -> {
            }
        }
    }

}
