/*
 * Builds mention suggestions for a chat: user members matching the typed text, ordered by
 * activity, together with their profiles. execute returns an empty Suggestion for non-chat peers,
 * then compares the cached members' sync phase with the profiles phase to decide whether to
 * refresh members through DialogGetMembersCmd. Candidates are read from storage only after that
 * optional refresh: every member for empty text, otherwise prefix matches by name and domain. The
 * current account and non-users are dropped, the rest are sorted by their place in the
 * history-based weight list, and MembersInfoGetCmd supplies their profiles.
 */
package com.vk.im.engine.commands.dialogs

import android.support.v4.util.ArraySet
import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.commands.etc.MembersInfoGetArgs
import com.vk.im.engine.commands.etc.MembersInfoGetCmd
import com.vk.im.engine.internal.storage.StringMatchStrategy
import com.vk.im.engine.models.Direction
import com.vk.im.engine.models.EntityValue
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.PeerType
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.Suggestion
import com.vk.im.engine.utils.PeerIdUtils
import com.vk.im.engine.utils.SearchQueryUtils

class GetMentionSuggestCmd(
        private val dialogId: Int,
        private val suggest: String,
        private val source: Source,
        private val isAwaitNetwork: Boolean,
        private val changerTag: Any?
) : BaseCommand<Suggestion>() {

    /**
     * Each of the normalized and transliterated forms of the text is searched by name and by
     * domain with prefix matching, and the ArraySet merges duplicates across the four lookups.
     */
    private fun searchMembers(env: EngineApi, dialogId: Int, suggest: String): Collection<Member> {
        // Strips non-word characters and surrounding whitespace first, so text such as "@ !"
        // yields an empty list without querying storage.
        if (suggest.replace("\\W*".toRegex(), "").trim { it <= ' ' }.isEmpty()) {
            return emptyList()
        }
        val words = listOf(SearchQueryUtils.normalize(suggest), SearchQueryUtils.transliterate(suggest))
        val members = ArraySet<Member>()
        for (word in words) {
            val membersWI = env.storage.searchDelegate.searchMembersByName(dialogId, word, StringMatchStrategy.STARTING_WITH)
            val membersWW = env.storage.searchDelegate.searchMembersByDomain(dialogId, word, StringMatchStrategy.STARTING_WITH)
            members.addAll(membersWI)
            members.addAll(membersWW)
        }
        return members
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GetMentionSuggestCmd) return false

        if (dialogId != other.dialogId) return false
        if (suggest != other.suggest) return false
        if (source != other.source) return false
        if (isAwaitNetwork != other.isAwaitNetwork) return false
        if (changerTag != other.changerTag) return false

        return true
    }

    override fun hashCode(): Int {
        var result = dialogId
        result = 31 * result + suggest.hashCode()
        result = 31 * result + source.hashCode()
        result = 31 * result + isAwaitNetwork.hashCode()
        result = 31 * result + (changerTag?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "DialogsGetMentionSuggestCmd(dialogId=$dialogId, suggest='$suggest', source=$source, isAwaitNetwork=$isAwaitNetwork, changerTag=$changerTag)"
    }

    override fun execute(env: EngineApi): Suggestion {
        // Non-chat dialogs get an empty Suggestion without touching storage or the network.
        if (PeerIdUtils.peerTypeOf(dialogId) != PeerType.CHAT) {
            return Suggestion()
        }

        // 1. Check that we've got actual info about chat
        val me = env.member
        val profilesDelegate = env.storage.profilesDelegate
        val currentSid = profilesDelegate.phase
        val dialogCachedData = env.storage.dialogsDelegate.entryDelegate
        val cachedStamp = env.storage.dialogsDelegate.dialogDelegate.chatMembers.getSyncPhase(dialogId)
        // The cache counts as empty when no sync phase is stored, and as stale when its phase
        // differs from the profiles phase.
        var isCacheEmpty = cachedStamp == null
        var isCacheStale = isCacheEmpty || cachedStamp != currentSid
        var isApiRequested = false

        // 2. Ask API about members of the dialog
        // if either ACTUAL source defined and cache has not actual data or
        // source is NETWORK
        if (source == Source.NETWORK || (isCacheEmpty || isCacheStale) && source == Source.ACTUAL) {
            isApiRequested = true
        }
        if (isApiRequested) {
            // After a refresh both flags are cleared, so the returned EntityValue reports fresh
            // data; the fetched members are read back from storage below rather than taken from
            // this call's result.
            isCacheEmpty = false
            isCacheStale = false
            env.executeBlocking(this, DialogGetMembersCmd(dialogId, source, isAwaitNetwork, changerTag))
        }

        // 3. Construct suggests list
        // 3.1 Get order of candidates in dialog
        val dialogHistory = env.storage.messagesDelegate.historyDelegate
        val dialogAllMsgRef = Peer.latest()
        // Candidate references ordered by message weight, walking back from the latest message in
        // the dialog.
        val sortedCandidatesRefs = dialogHistory.getMembersByWeight(dialogId, dialogAllMsgRef, Direction.BEFORE, currentSid)

        // 3.2 Get all candidates
        val members: Collection<Member>
        // Only a truly empty string takes every member; punctuation-only text goes to
        // searchMembers and yields no candidates.
        if (suggest.isEmpty()) {
            // Take all members of the chat, because we don't need to filter out un-match entries
            val dialogMembers = env.storage.dialogsDelegate.dialogDelegate.chatMembers.getMembers(dialogId)
            members = dialogMembers.map { it.member }
        } else {
            // Take only matching people from the chat,
            // using the specified query text
            members = searchMembers(env, dialogId, suggest)
        }

        // 3.3 Build suggestions
        val sortedMembers = members.asSequence()
                .filter { it.hasType(MemberType.USER) }
                .filter { it.hasNotSameTypeAndId(me) }
                .sortedWith(Comparator { me1, me2 ->
                    val i1 = sortedCandidatesRefs.indexOf(me1)
                    val i2 = sortedCandidatesRefs.indexOf(me2)
                    // Members missing from the ordering get Int.MAX_VALUE and sort last; with refs
                    // [B, A] and members {A, C, B} the order is B, A, C, and the stable sort keeps
                    // unranked members in input order.
                    val order1 = if (i1 < 0) Int.MAX_VALUE else i1
                    val order2 = if (i2 < 0) Int.MAX_VALUE else i2
                    order1.compareTo(order2)
                })
                .toList()
        val suggests = EntityValue(sortedMembers, isCacheEmpty, isCacheStale)

        val candidatesSource = when (source) {
            Source.CACHE -> Source.CACHE
            Source.ACTUAL -> Source.ACTUAL
            Source.NETWORK -> {
                // If we called for api (isApiRequested), the result must be ACTUAL, otherwise it will be NETWORK.
                if (isApiRequested) Source.ACTUAL else Source.NETWORK
            }
        }

        // 4. Receive profiles for the members
        val membersInfoGetCmdArgs = MembersInfoGetArgs.Builder()
                .addMembers(sortedMembers)
                .setSource(candidatesSource)
                .setAwaitNetwork(isAwaitNetwork)
                .setPayload(changerTag)
                .build()
        val membersInfoGetCmd = MembersInfoGetCmd(membersInfoGetCmdArgs)
        // Profiles are requested only for the filtered and sorted members.
        val msiProfiles = env.executeBlocking(this, membersInfoGetCmd) as ProfilesInfo

        // 5. Wrap result
        return Suggestion(suggests, msiProfiles)
    }
}
