/*
 * Searches conversations and messages either through the API or in the local cache. It returns the
 * matches, the dialogs that own the matched messages, and the profiles needed to show them.
 * execute picks the path from source, and both paths end in buildMembers, which fetches only the
 * profiles that are not already at hand. The online path also queues a peer-hints load when the
 * local peer index is empty, and hands each API result to MsgSearchSaveCmd for storage.
 */
package com.vk.im.engine.commands.messages

import android.util.SparseArray
import com.vk.core.extensions.contains
import com.vk.core.extensions.toList
import com.vk.core.extensions.toSparseArray
import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.commands.dialogs.DialogsLoadParams
import com.vk.im.engine.commands.dialogs.GetDialogCmd
import com.vk.im.engine.commands.etc.MembersInfoGetArgs
import com.vk.im.engine.commands.etc.MembersInfoGetCmd
import com.vk.im.engine.internal.api_commands.messages.SearchCommand
import com.vk.im.engine.models.PeerIds
import com.vk.im.engine.models.PeerType
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.SearchMode
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.conversations.Peer
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.utils.fromDialogInfos
import com.vk.im.engine.utils.QueryTokenizer
import com.vk.im.engine.utils.collection.toIntCollection
import com.vk.im.engine.utils.peers.MessagePeers

/**
 * By default it fetches 20 results from offset 0. beforeDate and peerId reach only the online
 * SearchCommand, and awaitNetwork also goes to the profile load.
 */
class MsgSearchExtCmd(
        private val query: String,
        private val source: Source,
        private val searchMode: SearchMode,
        private val limit: Int = 20,
        private val offset: Int = 0,
        private val beforeDate: Long? = null,
        private val peerId: Int? = null,
        private val awaitNetwork: Boolean = false)
    : BaseCommand<MsgSearchExtCmd.Result>() {

    // Source used when loading member profiles
    private val resolvedSource = if (source == Source.CACHE) Source.CACHE else Source.ACTUAL

    override fun execute(env: EngineApi): Result {
        // The when has no else branch, so a new Source value forces this mapping to be extended.
        return when (source) {
            Source.NETWORK -> searchOnline(env)
            Source.ACTUAL -> searchOnline(env)
            Source.CACHE -> searchOffline(env)
        }
    }

    private fun searchOnline(env: EngineApi): Result {
        // The hints load is queued only when the peer index is empty and no load is already
        // running, so repeated searches do not stack duplicate loads.
        if (env.storage.searchDelegate.isPeersSearchEmpty() && !MsgSearchLoadHintsCmd.isLoading()) {
            env.enqueueCommand(MsgSearchLoadHintsCmd())
        }
        val result = SearchCommand(query, searchMode, limit, offset, beforeDate, peerId, awaitNetwork).execute(env.apiConfig)
        val dialogs = fromDialogInfos(result.dialogs)
        // result.membersInfo is passed as the known profiles, so only peers missing from the API
        // response are fetched separately.
        val members = buildMembers(env, result.messages, dialogs, result.membersInfo)
        // The save is queued with enqueueCommand rather than run with executeBlocking.
        env.enqueueCommand(MsgSearchSaveCmd(result))
        // peers holds conversations that matched the query itself, and dialogs maps each id to a
        // dialog owning a matched message. fullResultForPeers is always true on this path.
        return Result(
                peers = fromDialogInfos(result.dialogs),
                msgs = result.messages,
                dialogs = fromDialogInfos(result.msgsDialogs.toList()).toSparseArray { it.id },
                members = members,
                fullResultForMsgs = result.fullResultForMsgs,
                fullResultForPeers = true)
    }

    /**
     * Each cache search asks for limit + 1 rows so the extra row shows whether more exist. With
     * limit 20, getting 21 back makes the flag false, and getting 20 or fewer makes it true. Only
     * the message search takes offset.
     */
    private fun searchOffline(env: EngineApi): Result {
        val cache = env.storage.searchDelegate
        // The query is split into rus and eng token variants, and both are passed to each cache
        // search.
        val normalizedQueries = QueryTokenizer.tokenizeQuery(query, false)

        // The LinkedHashSet keeps each dialog id once, in order found (peers first, then message
        // dialogs), for the single dialog load below.
        val offlineIds = LinkedHashSet<Int>()
        var offlinePeers: List<Peer> = emptyList()
        if (searchMode == SearchMode.PEERS || searchMode == SearchMode.ALL) {
            offlinePeers = cache.searchConversations(normalizedQueries.rus, normalizedQueries.eng, limit + 1)
            offlinePeers.forEach { offlineIds.add(it.id) }
        }

        var offlineMsgs: List<Msg> = emptyList()
        if (searchMode == SearchMode.MESSAGES || searchMode == SearchMode.ALL) {
            offlineMsgs = cache.searchMessages(normalizedQueries.rus, normalizedQueries.eng, offset, limit + 1)
            offlineMsgs.forEach { offlineIds.add(it.dialogId) }
        }

        val dialogsCmd = DialogsLoadParams(offlineIds.toIntCollection(), Source.CACHE)
        // Dialogs are read only from the cache, so ids not stored there are absent from
        // loadResult.cached.
        val loadResult = env.executeBlocking(this, GetDialogCmd(dialogsCmd))

        val peers = ArrayList<Dialog>()
        // Keeps the order of the cache search and drops conversations whose dialog is not cached.
        offlinePeers.forEach {
            val dialog = loadResult.cached[it.id]
            if (dialog != null) peers.add(dialog)
        }

        // Starts from an empty Profiles, so every peer of the loaded dialogs and messages is
        // requested.
        val members = buildMembers(env, offlineMsgs, loadResult.values, Profiles())
        // Only messages whose dialogs are cached are returned
        val cachedMsgs = offlineMsgs.filter {
            loadResult.cached.contains(it.dialogId)
        }.toMutableList()

        return Result(
                peers = peers,
                msgs = cachedMsgs,
                dialogs = loadResult.cached,
                members = members,
                fullResultForMsgs = offlineMsgs.size < limit + 1,
                fullResultForPeers = offlinePeers.size < limit + 1)
    }

    // Loads profiles referenced by dialogs or messages that are not yet in members
    private fun buildMembers(env: EngineApi, msgs: List<Msg>, dialogs: Collection<Dialog>, members: Profiles): Profiles {
        // Dialog peers are sorted by type into user, group and email id sets, and other types add
        // nothing. Message peer ids come from MessagePeers.collectPeerIds.
        val ids = PeerIds()
        dialogs.forEach { dialog ->
            when (dialog.peerType) {
                PeerType.USER -> ids.users().add(dialog.peerId)
                PeerType.GROUP -> ids.groups().add(dialog.peerId)
                PeerType.EMAIL -> ids.emails().add(dialog.peerId)
                else -> {}
            }
        }

        val absentDialogMembers = ids.filterPresent(members)
        val absentMsgMembers = MessagePeers.collectPeerIds(msgs)
                .filterPresent(members)
        val resultIds = PeerIds()
                .mergeIds(absentMsgMembers)
                .mergeIds(absentDialogMembers)

        // When nothing is left to fetch, the given profiles are returned as they are and no
        // command runs.
        if (resultIds.isEmpty()) return members

        val cmd = MembersInfoGetCmd(MembersInfoGetArgs.Builder()
                .setAwaitNetwork(awaitNetwork)
                .setSource(resolvedSource)
                .mergeIds(resultIds)
                .build()
        )
        val profiles = env.executeBlocking(this, cmd)
        // Fetched profiles are merged with the given ones, so the result covers both sets.
        return profiles.toProfiles().mergeFrom(members)
    }

    override fun toString(): String {
        return "MsgSearchExtCmd(query=$query, searchMode=$searchMode, limit=$limit, offset=$offset," +
                " beforeDate=$beforeDate, peerId=$peerId, awaitNetwork=$awaitNetwork)"
    }

    /**
     * Equality and hashCode use the same fields. source is not among them, so a cache search and a
     * network search with the same parameters compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MsgSearchExtCmd

        if (query != other.query) return false
        if (searchMode != other.searchMode) return false
        if (limit != other.limit) return false
        if (offset != other.offset) return false
        if (beforeDate != other.beforeDate) return false
        if (peerId != other.peerId) return false
        if (awaitNetwork != other.awaitNetwork) return false

        return true
    }

    override fun hashCode(): Int {
        var result = query.hashCode()
        result = 31 * result + searchMode.hashCode()
        result = 31 * result + limit
        result = 31 * result + offset
        result = 31 * result + (beforeDate?.hashCode() ?: 0)
        result = 31 * result + (peerId ?: 0)
        result = 31 * result + awaitNetwork.hashCode()
        return result
    }

    /**
     * dialogs is keyed by dialog id, and the two flags tell whether the message list and the peer
     * list are complete.
     */
    data class Result(
            val peers: List<Dialog>,
            val msgs: List<Msg>,
            val dialogs: SparseArray<Dialog>,
            val members: Profiles,
            val fullResultForMsgs: Boolean,
            val fullResultForPeers: Boolean)
}
