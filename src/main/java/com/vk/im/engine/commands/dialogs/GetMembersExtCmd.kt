/*
 * Loads a chat's member list and then the profiles of everyone it references, returning both
 * together. execute first blocks on DialogGetMembersCmd, then gathers each member and its inviter
 * into MembersInfoGetArgs and blocks on MembersInfoGetCmd with the same source, await flag and
 * tag. The profile request is built from the first result, so the two steps must run in this
 * order. equals and hashCode use all four constructor values, so two commands built with the same
 * arguments compare equal.
 */
package com.vk.im.engine.commands.dialogs

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.models.EntityValue
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.DialogMembersList
import com.vk.im.engine.models.dialogs.DialogMembersListExt
import com.vk.im.engine.commands.etc.MembersInfoGetArgs
import com.vk.im.engine.commands.etc.MembersInfoGetCmd

/**
 * Command for loading extended members info about chat in order to:
 * - Fill out current [DialogMember] model
 * - Fill out [ProfilesInfo] model
 */
class GetMembersExtCmd(
        private val dialogId: Int,
        private val source: Source,
        isAwaitNetwork: Boolean,
        private val changerTag: Any?
) : BaseCommand<DialogMembersListExt>() {
    /**
     * Kept as a private property so equals, hashCode and toString can read it.
     */
    private val isAwaitNetwork: Boolean = isAwaitNetwork

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GetMembersExtCmd) return false

        if (dialogId != other.dialogId) return false
        if (source != other.source) return false
        if (isAwaitNetwork != other.isAwaitNetwork) return false
        if (changerTag != other.changerTag) return false

        return true
    }

    /**
     * Folds the same four fields that equals compares, so equal commands share a hash; a null
     * changerTag contributes 0.
     */
    override fun hashCode(): Int {
        var result = dialogId
        result = 31 * result + source.hashCode()
        result = 31 * result + isAwaitNetwork.hashCode()
        result = 31 * result + (changerTag?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ChatGetMembersExtCmd(dialogId=$dialogId, source=$source, isAwaitNetwork=$isAwaitNetwork, changerTag=$changerTag)"
    }

    override fun execute(env: EngineApi): DialogMembersListExt {
        // Fetch members of dialog
        val value = env.executeBlocking(this,
                DialogGetMembersCmd(dialogId, source, isAwaitNetwork, changerTag))
        // Throws if the member fetch produced no value.
        val members = value.value!!

        val builder = MembersInfoGetArgs.Builder()
        for (member in members) {
            builder.addMember(member.member)
            // Inviters are queued as well, so their profiles come back in the same request as the
            // members.
            builder.addMember(member.invitedBy)
        }

        // The blocking result is cast to ProfilesInfo, which MembersInfoGetCmd is expected to
        // return.
        val profiles = env.executeBlocking(this, MembersInfoGetCmd(
                builder.setSource(source).setAwaitNetwork(isAwaitNetwork).setPayload(changerTag).build())) as ProfilesInfo
        return DialogMembersListExt(value, profiles)
    }
}
