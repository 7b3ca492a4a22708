/*
 * Reads one page of a dialog's message history from local storage and works out how much of it
 * forms one contiguous cached block. queryHistory runs inside a single storage transaction. It
 * picks an anchor and a range for the requested mode, then fetches the nearest entries on both
 * sides, the Msg objects by local id and the current phase. loadMessages then cuts the list down
 * to the block around the anchor, using the isFirst/isLast flags on history entries. It marks
 * out-of-phase entries as corrupted and reports whether more history lies before and after, both
 * overall and in the cache.
 */
package com.vk.im.engine.commands.messages

import android.util.SparseArray
import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.storage.Query
import com.vk.im.engine.models.Direction
import com.vk.im.engine.models.Order
import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.messages.HistoryEntry
import com.vk.im.engine.models.messages.DialogMigration
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgHistory
import com.vk.im.engine.utils.collection.IntArrayList
import com.vk.im.engine.utils.collection.IntArraySet
import com.vk.im.log.LogManager
import kotlin.math.max

object MsgHistoryLoader {
    private val LOG = LogManager.getLogger("ImMsgHistory")

    fun loadMessages(env: EngineApi, args: MsgHistoryGetArgs): MsgHistory {
        // All reads happen in one transaction, so the history, its neighbours, the messages and
        // the phase are taken from the same storage state.
        val cacheInfo = env.storage.runInTransaction(Query { queryHistory(env, args) })

        val order = args.orderBy

        if (cacheInfo.history.isEmpty()) {
            // The stored emptiness mark only counts when it was written in the current phase; a
            // mark from another phase is treated as unknown, so the flags stay true.
            val serverIsEmpty = cacheInfo.serverIsEmpty?.let { it.serverIsEmptyValue && it.serverIsEmptyPhase == cacheInfo.phase } ?: false
            return emptyResult(serverIsEmpty)
        }
        val history = cacheInfo.history
        val anchor = cacheInfo.historyAnchor
        // Finds the entry at or just before the anchor: the first entry whose peer is greater than
        // the anchor, minus one. With peers 10, 20, 30 and anchor 25 this gives 1, anchor 5 gives
        // 0, and anchor 40 gives 2.
        val anchorHistoryEntryIndex = run {
            val size = history.size
            for (i in 0..size - 1) {
                if (history[i].getPeer().compareTo(anchor) > 0) {
                    return@run max(0, i - 1)
                }
            }
            return@run history.size - 1
        }
        val msgs = cacheInfo.msg

        // Walks back from the anchor to the start of its block. An entry marked isFirst is kept as
        // the start. An entry marked isLast (other than the anchor) ends an earlier block, so the
        // start is the entry after it. Entries whose Msg is missing are logged and skipped without
        // ending the walk.
        var firstLoadedHistoryEntryIndex = run {
            var index = anchorHistoryEntryIndex
            while (index >= 0) {
                val historyEntry = history[index]
                val msg = msgs.get(historyEntry.getMsgId())
                if (msg == null) {
                    LOG.error("Msg " + historyEntry.getMsgId() + " found in msghistory but not in msgs")
                } else {
                    if (historyEntry.isFirst) {
                        break
                    }

                    if (historyEntry.isLast && index != anchorHistoryEntryIndex) {
                        index++
                        break
                    }
                }
                index--
            }
            if (index < 0) 0 else index
        }
        // Finds the block's end the same way, going forward from the anchor.
        val lastLoadedHistoryEntryIndex = findBoundaryIndex(cacheInfo.history, cacheInfo.msg, anchorHistoryEntryIndex)

        var newHistory = cacheInfo.history
        val hasHistoryInCacheBefore = firstLoadedHistoryEntryIndex > 0
        val hasHistoryInCacheAfter = lastLoadedHistoryEntryIndex < cacheInfo.history.lastIndex
        // When the block is only part of the fetched range, the copy holds the same HistoryEntry
        // objects, so setting isFirst/isLast below also changes those entries in
        // cacheInfo.history.
        if (hasHistoryInCacheBefore || hasHistoryInCacheAfter) {
            val subList = cacheInfo.history.subList(firstLoadedHistoryEntryIndex, lastLoadedHistoryEntryIndex + 1)
            newHistory = ArrayList(subList)
            if (hasHistoryInCacheBefore) {
                newHistory.firstOrNull()?.apply {
                    isFirst = true
                }
            }
            if (hasHistoryInCacheAfter) {
                newHistory.lastOrNull()?.apply {
                    isLast = true
                }
            }
        }

        if (newHistory.isEmpty()) {
            return emptyResult(false)
        }

        val msgList = ArrayList<Msg>(newHistory.size)
        val corruptedIds = IntArraySet()
        // Entries without a loaded Msg are dropped from the result. An entry is listed as
        // corrupted when its own phase or its message's phase differs from the current phase.
        newHistory
                .asSequence()
                .filter { cacheInfo.msg.get(it.getMsgId()) != null }
                .forEach {
                    val msg = cacheInfo.msg.get(it.getMsgId())!!
                    msgList.add(msg)

                    if (it.phase != cacheInfo.phase || msg.phaseId != cacheInfo.phase) {
                        corruptedIds.add(it.getMsgId())
                    }
                }
        // msgList is built from oldest to newest, so only DESC needs a reverse.
        if (order == Order.DESC) {
            msgList.reverse()
        }
        val first = newHistory.first()
        val last = newHistory.last()

        val firstHE = cacheInfo.historyEntryBefore
        // More history exists before the page only if its first entry does not start a block and
        // the neighbour before it exists and does not close an earlier block, so the two join
        // without a gap.
        val hasHistoryBefore = !first.isFirst && firstHE != null && !firstHE.isLast
        // The cached flag is looser: any block start, phase mismatch or existing neighbour on that
        // side counts.
        val hasHistoryBeforeCached = hasHistoryBefore
                || first.isFirst
                || first.phase != cacheInfo.phase
                || cacheInfo.historyEntryBefore != null

        val lastHE = cacheInfo.historyEntryAfter
        // Mirror of the before case: the last entry must not end a block, and the next neighbour
        // must not start a new one.
        val hasHistoryAfter = !last.isLast && lastHE != null && !lastHE.isFirst
        val hasHistoryAfterCached = hasHistoryAfter
                || last.isLast
                || last.phase != cacheInfo.phase
                || cacheInfo.historyEntryAfter != null

        return MsgHistory(
                msgList,
                corruptedIds,
                hasHistoryBefore,
                hasHistoryBeforeCached,
                hasHistoryAfter,
                hasHistoryAfterCached)
    }

    /**
     * Builds the CacheInfo for loadMessages. The mode decides the anchor and range, and the
     * neighbours and messages are then loaded for whatever list that gives.
     */
    private fun queryHistory(env: EngineApi, args: MsgHistoryGetArgs): CacheInfo {
        val dialogId = args.dialogId
        val serverIsEmpty = env.storage.messagesDelegate.historyDelegate.getHistoryMeta(dialogId)

        val historyInfo = when (args.mode) {
            MsgHistoryGetMode.SINCE_WEIGHT -> {
                val weight = args.weight
                val direction = args.direction
                val limit = args.limit
                queryRange(env, dialogId, weight, direction, limit)
            }
            MsgHistoryGetMode.AROUND_WEIGHT -> {
                val weight = args.weight
                when {
                    // An anchor at the extreme weight has nothing on one side, so the query
                    // becomes a one-sided range.
                    weight.isMax -> {
                        queryRange(env, dialogId, weight, Direction.BEFORE, args.limit)
                    }
                    weight.isMin -> {
                        queryRange(env, dialogId, weight, Direction.AFTER, args.limit)
                    }
                    else -> {
                        queryAround(env, dialogId, weight, args.limit)
                    }
                }
            }
            MsgHistoryGetMode.SINCE_VK_ID -> {
                val anchorPeer = resolveAnchor(env, dialogId, args.vkId)
                queryRange(env, dialogId, anchorPeer, args.direction, args.limit)
            }
            MsgHistoryGetMode.AROUND_VK_ID -> {
                when {
                    // Int.MAX_VALUE means the newest messages and any id of zero or less means the
                    // oldest, matching the weight extremes above.
                    args.vkId == Int.MAX_VALUE -> queryRange(env, dialogId, Peer.max(), Direction.BEFORE, args.limit)
                    args.vkId <= 0 -> queryRange(env, dialogId, Peer.min(), Direction.AFTER, args.limit)
                    else -> queryAroundAnchor(env, dialogId, args.vkId, args.limit)
                }
            }
            MsgHistoryGetMode.AROUND_UNREAD -> {
                val dialog = env.storage.dialogsDelegate.entryDelegate.getByIds(IntArrayList.of(dialogId)).get(dialogId)
                when {
                    // A dialog that is not stored yields an empty list, which loadMessages turns
                    // into an empty result.
                    dialog == null -> HistoryInfo(ArrayList(0), Peer.max())
                    dialog.countUnread > 0 -> {
                        // With unread messages the page is centred on the last read message.
                        // Otherwise it shows the newest messages.
                        val vkMsgId = dialog.readTillInMsgVkId
                        queryAroundAnchor(env, dialogId, vkMsgId, args.limit)
                    }
                    else -> queryRange(env, dialogId, Peer.max(), Direction.BEFORE, args.limit)
                }
            }
        }

        val history = historyInfo.list
        val anchor = historyInfo.anchor

        // Neighbours are looked up only for a non-empty list. They stay null when the list is at
        // either edge of storage.
        val firstHE = if (history.isEmpty()) null else queryNeighbor(env, dialogId, history.first().getPeer(), Direction.BEFORE)
        val lastHE = if (history.isEmpty()) null else queryNeighbor(env, dialogId, history.last().getPeer(), Direction.AFTER)

        val ids = IntArrayList().apply {
            ensureCapacity(history.size)
            history.forEach { add(it.getMsgId()) }
        }
        val msgs = env.storage.messagesDelegate.entryDelegate.getByLocalIds(ids)
        val phaseId = env.storage.profilesDelegate.phase

        return CacheInfo(serverIsEmpty, history, firstHE, lastHE, anchor, msgs, phaseId)
    }

    /**
     * A limit of zero returns an empty list without a storage query. BEFORE results are reversed
     * so that both directions come back in the same order. queryAround depends on this when it
     * compares the end of the before list with the start of the after list.
     */
    private fun queryRange(env: EngineApi, dialogId: Int, anchor: Peer, direction: Direction, limit: Int): HistoryInfo {
        if(limit == 0) {
            return HistoryInfo(ArrayList(0), anchor)
        }

        val history = env.storage.messagesDelegate.historyDelegate.queryMessagesByWeight(dialogId, anchor, direction, limit).toMutableList()
        if (direction == Direction.BEFORE) {
            history.reverse()
        }
        return HistoryInfo(history, anchor)
    }

    /**
     * Splits the limit into a before part of max(1, limit / 2) and gives what the before part
     * leaves unused to the after part. For limit 5, up to 2 entries go before; if only 1 is found,
     * 4 are asked for after. For limit 1, the after query gets 0 and returns nothing.
     */
    private fun queryAround(env: EngineApi, dialogId: Int, anchor: Peer, limit: Int): HistoryInfo {
        if(limit == 0) {
            return HistoryInfo(ArrayList(0), anchor)
        }

        val half = max(1, limit / 2)
        val beforeHistory = queryRange(env, dialogId, anchor, Direction.BEFORE, half).list
        var afterHistory = queryRange(env, dialogId, anchor, Direction.AFTER, limit - beforeHistory.size).list
        // The anchor's entry can come back from both queries; the copy at the start of the after
        // list is dropped so it appears once.
        if (beforeHistory.isNotEmpty() && afterHistory.isNotEmpty() && beforeHistory.last().localId == afterHistory.first().localId) {
            afterHistory = afterHistory.subList(1, afterHistory.size)
        }

        val history: List<HistoryEntry>
        if (beforeHistory.isNotEmpty() && afterHistory.isNotEmpty()) {
            val merged = ArrayList<HistoryEntry>(beforeHistory.size + afterHistory.size)
            merged.addAll(beforeHistory)
            merged.addAll(afterHistory)
            history = merged
        } else {
            history = when {
                beforeHistory.isNotEmpty() -> beforeHistory
                afterHistory.isNotEmpty() -> afterHistory
                else -> ArrayList(0)
            }
        }

        return HistoryInfo(history, anchor)
    }

    private fun queryAroundAnchor(env: EngineApi, dialogId: Int, vkId: Int, limit: Int): HistoryInfo {
        val anchor = resolveAnchor(env, dialogId, vkId)
        return queryAround(env, dialogId, anchor, limit)
    }

    /**
     * Uses the entry with this id when it exists. Otherwise it takes the earlier neighbour unless
     * that one closes a block, then the later neighbour unless it opens one. It falls back to
     * Peer.max(), which means the newest history.
     */
    private fun resolveAnchor(env: EngineApi, dialogId: Int, vkId: Int): Peer {
        val anchor = env.storage.messagesDelegate.historyDelegate.getMessageByVkId(vkId)
        if (anchor != null) {
            return anchor.getPeer()
        }

        val howDir = env.storage.messagesDelegate.historyDelegate.getNeighbourMessagesByVkId(dialogId, vkId)
        val earlier = howDir.earlier
        val later = howDir.later

        if (earlier != null && !earlier.isLast) {
            return earlier.getPeer()
        }

        if (later != null && !later.isFirst) {
            return later.getPeer()
        }

        return Peer.max()
    }

    /**
     * Fetches two entries from the anchor and returns the one farther from it: index size-2 for
     * BEFORE, because that list was reversed, and index 1 for AFTER. With fewer than two entries
     * there is no neighbour.
     */
    private fun queryNeighbor(env: EngineApi, dialogId: Int, anchor: Peer, direction: Direction): HistoryEntry? {
        val neighbors = queryRange(env, dialogId, anchor, direction, 2)
        val list = neighbors.list
        return if (direction == Direction.BEFORE) {
            if (list.size < 2) null else list[list.size - 2]
        } else {
            list.getOrNull(1)
        }
    }

    /**
     * All four flags are the inverse of isEmpty. An empty server side reports nothing more to
     * load; otherwise every direction stays open so the caller can fetch more.
     */
    private fun emptyResult(isEmpty: Boolean): MsgHistory {
        return MsgHistory().apply {
            this.hasHistoryBeforeCached = !isEmpty
            this.hasHistoryBefore = !isEmpty
            this.hasHistoryAfterCached = !isEmpty
            this.hasHistoryAfter = !isEmpty
        }
    }

    /**
     * Ищет индекс последней записи непрерывного блока истории [nativeHistory],
     * начиная с записи [anchorIndex].
     */
    private fun findBoundaryIndex(nativeHistory: List<HistoryEntry>, msgs: SparseArray<Msg>, anchorIndex: Int): Int {
        var validIndex = nativeHistory.size - 1
        for (i in anchorIndex until nativeHistory.size) {
            val historyEntry = nativeHistory[i]
            val msg = msgs.get(historyEntry.getMsgId())
            if (msg == null) {
                LOG.error("Msg " + historyEntry.getMsgId() + " found in msghistory but not in msgs")
            } else {
                if (historyEntry.isLast) {
                    return i
                }

                if (historyEntry.isFirst && i != anchorIndex) {
                    return i - 1
                }
            }
        }
        return validIndex
    }

    /**
     * A query's entries together with the anchor used to pick them, so loadMessages can find the
     * anchor's position.
     */
    private data class HistoryInfo(val list: List<HistoryEntry>, val anchor: Peer)

    /**
     * Everything loadMessages needs, read in one transaction. msg is keyed by local message id,
     * and phase is the current phase that entry and message phases are checked against.
     */
    private data class CacheInfo(
            val serverIsEmpty: DialogMigration?,
            val history: List<HistoryEntry>,
            val historyEntryBefore: HistoryEntry?, // соседняя запись перед загруженной историей
            val historyEntryAfter: HistoryEntry?,
            val historyAnchor: Peer, // якорь, вокруг которого загружена история
            val msg: SparseArray<Msg>,
            val phase: Int)


}
