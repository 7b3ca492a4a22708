/*
 * Resolves the member list of a dialog according to the kind of peer its id encodes. User, group
 * and email peers get a two-entry list of the current member and the peer, built without storage
 * or network. Chats read the stored members, the network, or, for ACTUAL, the stored members only
 * when their sync phase equals the current profiles phase. A network load writes the members and
 * the phase in one storage transaction, and the profile changes from ConversationMerge are then
 * posted by execute through the cache dispatcher, tagged with changerTag or the command itself.
 */
package com.vk.im.engine.commands.dialogs

import com.vk.core.network.ServerTimeDiff
import com.vk.im.api.exceptions.VKApiException
import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.internal.api_commands.messages.GetConversationMembersCmd
import com.vk.im.engine.internal.merge.profiles.ConversationMerge
import com.vk.im.engine.internal.storage.EngineStorage
import com.vk.im.engine.internal.storage.Query
import com.vk.im.engine.models.EntityValue
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.PeerType
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.DialogMember
import com.vk.im.engine.models.dialogs.DialogMembersList
import com.vk.im.engine.utils.PeerIdUtils
import java.io.IOException

class DialogGetMembersCmd(
        val dialogId: Int,
        private val source: Source,
        private val isAwaitNetwork: Boolean,
        private val changerTag: Any?
) : BaseCommand<EntityValue<DialogMembersList>>() {

    /**
     * All four constructor values take part here and in hashCode, so commands that match on
     * dialog, source, wait flag and tag compare equal and hash alike.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is DialogGetMembersCmd -> false
            dialogId != other.dialogId -> false
            source != other.source -> false
            isAwaitNetwork != other.isAwaitNetwork -> false
            changerTag != other.changerTag -> false
            else -> true
        }
    }

    override fun hashCode(): Int {
        var result = dialogId
        result = 31 * result + source.hashCode()
        result = 31 * result + isAwaitNetwork.hashCode()
        result = 31 * result + (changerTag?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "DialogGetMembersCmd(dialogId=$dialogId, source=$source, isAwaitNetwork=$isAwaitNetwork, changerTag=$changerTag)"
    }

    @Throws(VKApiException::class, IOException::class, InterruptedException::class)
    override fun execute(env: EngineApi): EntityValue<DialogMembersList> {
        // The dialog id carries both the peer kind and the raw id, which are split here for the
        // branches below.
        val peerType = PeerIdUtils.peerTypeOf(dialogId)
        val peerRawId = PeerIdUtils.toRawId(dialogId)
        val result: Result
        when (peerType) {
            PeerType.USER -> result = buildPrivateDialog(env, Member.user(peerRawId))
            PeerType.GROUP -> result = buildPrivateDialog(env, Member.group(peerRawId))
            PeerType.EMAIL -> result = buildPrivateDialog(env, Member(MemberType.EMAIL, peerRawId))
            // Only chats depend on source; the private-dialog branches above ignore it.
            PeerType.CHAT -> result = when (source) {
                Source.CACHE -> readCachedMembers(env)
                Source.ACTUAL -> {
                    // The check returns null when no phase is stored or the stored phase differs
                    // from the current one, and the elvis then falls back to a network load;
                    // readCachedMembers opens its own transaction inside this one.
                    env.storage.runInTransaction(CachedMembersCheck(env)) as Result?
                            ?: loadNetworkMembers(env)
                }
                Source.NETWORK -> loadNetworkMembers(env)
            }
            else -> throw IllegalArgumentException("Illegal dialogId value '$dialogId'")
        }
        // Only loadNetworkMembers returns non-null changes, so cache reads and private dialogs
        // post nothing.
        result.changesInfo?.let { env.cacheDispatcher.postAll(changerTag ?: this, it) }
        return result.list
    }

    // Cached members are used only when their stored phase matches the current one
    private inner class CachedMembersCheck(private val env: EngineApi) : Query<Result> {
        override fun run(sm: EngineStorage): Result? {
            // Both values are phases: the profiles phase now, and the one stored with this chat's
            // members at their last network sync.
            val sysUser = sm.profilesDelegate.phase
            val owner = sm.dialogsDelegate.dialogDelegate.chatMembers.getSyncPhase(dialogId)
            if (owner != null && sysUser == owner) {
                return readCachedMembers(env)
            }
            return null
        }
    }

    /**
     * changesInfo carries the profiles that execute must post; list is what the caller receives.
     */
    private data class Result(val list: EntityValue<DialogMembersList>, val changesInfo: Profiles?)

    companion object {
        private fun buildPrivateDialog(env: EngineApi, toMember: Member): Result {
            val fromMember = env.member
            // The current member always comes first and the peer second.
            val members = arrayOf(DialogMember(fromMember), DialogMember(toMember))
            val list = DialogMembersList(*members)
            // Both flags are false, in the positions readCachedMembers fills with the not-cached
            // and has-changes states.
            val result = EntityValue(list, false, false)
            return Result(result, null)
        }
    }

    private fun readCachedMembers(env: EngineApi): Result {
        return env.storage.runInTransaction(object : Query<Result> {
            override fun run(sm: EngineStorage): Result {
                val sysId = sm.profilesDelegate.phase
                val owner = sm.dialogsDelegate.dialogDelegate.chatMembers.getSyncPhase(dialogId)
                val dialogMembersList = sm.dialogsDelegate.dialogDelegate.chatMembers.getMembers(dialogId)
                // For example, no stored phase gives (true, false); stored phase 5 with profiles
                // phase 6 gives (false, true); equal phases give (false, false).
                val isNotCached = owner == null
                val hasChanges = owner != null && sysId != owner
                val list = EntityValue(dialogMembersList, isNotCached, hasChanges)
                return Result(list, null)
            }
        })
    }

    private fun loadNetworkMembers(env: EngineApi): Result {
        // The request runs before the transaction opens, and syncTime is read after the response
        // arrives.
        val members = GetConversationMembersCmd(dialogId, isAwaitNetwork).execute(env.apiConfig)
        val syncTime = ServerTimeDiff.getLocalTime()
        return env.storage.runInTransaction(object : Query<Result> {
            override fun run(sm: EngineStorage): Result {
                val sysId = sm.profilesDelegate.phase
                sm.dialogsDelegate.dialogDelegate.chatMembers.putMembers(dialogId, members.list)
                // Storing the current phase after the members lets a later ACTUAL request for this
                // chat pass CachedMembersCheck and skip the network.
                sm.dialogsDelegate.dialogDelegate.chatMembers.setSyncPhase(dialogId, sysId)
                // A null list from the server is still stored above, but the caller receives an
                // empty list.
                val entity = EntityValue(members.list ?: DialogMembersList())
                // Missing profile info merges as an empty Profiles, so changes are still produced
                // and posted.
                val changesMembers = ConversationMerge(members.info ?: Profiles(), sysId, syncTime).map(env)
                return Result(entity, changesMembers)
            }
        })
    }
}
