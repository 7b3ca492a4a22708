/*
 * Builds a DialogsHistory page purely from local storage. loadHistory runs CacheInfoLoader in one
 * storage transaction. That query reads the cached entry list through loadCacheHistory and loads
 * the dialogs and messages those entries point to, together with the profiles phase. loadHistory
 * then walks the entries in order and copies dialogs and messages into the model until a missing
 * object marks a gap. The pagination flags come from the cache's before/after flags, the gap
 * position, the expiry of the first and last dialogs, and whether the stored full-fetch phase
 * equals the current phase.
 */
package com.vk.im.engine.commands.dialogs

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.messages.MessageCacheLoader
import com.vk.im.engine.internal.storage.EngineStorage
import com.vk.im.engine.internal.storage.Query
import com.vk.im.engine.models.Direction
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.dialogs.DialogsEmptyState
import com.vk.im.engine.models.dialogs.DialogsHistory
import com.vk.im.engine.models.messages.HistoryEntry
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.utils.collection.IntArrayList

object DialogsHistoryLoader {

    fun loadHistory(env: EngineApi, since: Peer, limit: Int): DialogsHistory {
        val storage = env.storage

        // 1. Load all data from cache
        val info = storage.execTx(CacheInfoLoader(env, since, limit))
        // Destructures CacheInfo in declaration order: history, dialogMap, msgMap and phase, here
        // named changeId.
        val (cacheHistory, dialogMap, msgMap, changeId) = info

        // 2. Build model
        val isFullFetchPhase = cacheHistory.isFullFetchPhase == changeId
        if (cacheHistory.list.isEmpty()) {
            val h = cacheHistory.isEmpty
            // Passing true clears all four pagination flags. That happens only when an empty state
            // was stored as true for the current phase and the full fetch also matches. Any other
            // empty cache sets all four flags, reporting that more history may exist.
            return emptyHistory(h != null && h.value && h.phase == changeId && isFullFetchPhase)
        }
        val model = DialogsHistory()

        var ix = -1
        for ((i, entry) in cacheHistory.list.withIndex()) {
            val dialogId = entry.dialogId
            val msgId = entry.msgId

            val dialog = dialogMap.getValue(dialogId)
            val isMissedDialog = dialogMap.isMissed(dialogId)
            val isExpiredDialog = dialogMap.isExpired(dialogId)

            val msg = msgMap.getValue(msgId)
            val isMissedMsg = msgMap.isMissed(msgId)
            val isExpiredMsg = msgMap.isExpired(msgId)
            // A missing message is reported but does not throw. It is also treated as a gap just
            // below.
            if (isMissedMsg) {
                val exception = IllegalStateException("No msg in entry table while has msg in latest_msg_history table! $entry")
                env.imConfig.errorReporter.report(exception)
            }

            // Treat a missed object as a gap
            if (isMissedDialog || isMissedMsg) {
                // ix keeps the index of the first gap and stays -1 when every entry resolved. The
                // model then holds only the entries before the gap.
                ix = i
                break
            }

            model.list.add(dialog)
            model.latestMsg.put(dialogId, msg)

            // Mark object as expired
            if (isExpiredDialog || isExpiredMsg) {
                model.expired.markExpired(dialogId)
            }
        }

        // Return empty model in case of trash-cache
        if (ix == 0) {
            return emptyHistory(false)
        }

        // Pagination flags
        val firstDialogId = model.list.first().id
        val lastDialogId = model.list.last().id
        val firstIsExpired = model.expired.isExpired(firstDialogId)
        val lastIsExpired = model.expired.isExpired(lastDialogId)
        model.hasHistoryAfterCached = cacheHistory.hasAfterInCache
        // The Cached variant reflects only what storage holds. The plain flag is also raised when
        // the newest dialog is expired, so a newer page gets requested.
        model.hasHistoryAfter = cacheHistory.hasAfterInCache || firstIsExpired
        model.hasHistoryBeforeCached = cacheHistory.hasBeforeInCache && ix < 0
        // Example: with limit 20 and a gap at index 5, the model holds 5 dialogs,
        // hasHistoryBeforeCached is false and hasHistoryBefore is true.
        model.hasHistoryBefore = cacheHistory.hasBeforeInCache || ix >= 0 || !isFullFetchPhase || lastIsExpired

        return model
    }

    /**
     * The parameter inverts into all four flags: false means every direction may still have
     * history.
     */
    private fun emptyHistory(expired: Boolean) = DialogsHistory().also {
        it.hasHistoryAfter = !expired
        it.hasHistoryAfterCached = !expired
        it.hasHistoryBefore = !expired
        it.hasHistoryBeforeCached = !expired
    }

    /**
     * Load the [CacheHistory] for the given [since] peer and the [limit].
     */
    private fun loadCacheHistory(env: EngineApi, since: Peer, limit: Int): CacheHistory {
        val entryStorage = env.storage.dialogsDelegate.entryDelegate
        val historyStorage = env.storage.messagesDelegate.historyDelegate

        // Load the entry list
        val entrySince = entryStorage.readSince()
        val isEmptyEntrySince = entryStorage.readEmptyState()
        val isFullFetchPhase = entryStorage.readFullFetchPhase()
        // With no stored since marker, the page is empty but still carries the stored empty state
        // and phase, with no pagination in either direction.
        if (entrySince == null) {
            return CacheHistory(ArrayList(), isEmptyEntrySince, isFullFetchPhase, false, false)
        }

        // Load latest message history list
        val latestMsgHistoryList = historyStorage.queryLatestMessages(since = since, sinceDirection = Direction.BEFORE, sinceDstId = entrySince, limit = limit + 1)
        val anotherLatestMsgHistoryList = historyStorage.queryLatestMessages(since = since, sinceDirection = Direction.AFTER, sinceDstId = Peer.empty(), limit = 2)

        // Calculate pagination flags
        val hasBeforeInCache = latestMsgHistoryList.size > limit
        // No newer rows gives false and two give true. A single row gives true only when its msgId
        // differs from the first row of the older-side query.
        val hasAfterInCache = if (anotherLatestMsgHistoryList.isEmpty()) {
            false
        } else if (anotherLatestMsgHistoryList.size == 2) {
            true
        } else {
            latestMsgHistoryList.firstOrNull()?.msgId != anotherLatestMsgHistoryList.firstOrNull()?.msgId
        }
        // Trimming removes the last row, so the first-row comparison above is unaffected by the
        // order of these steps.
        if (hasBeforeInCache) {
            latestMsgHistoryList.removeAt(latestMsgHistoryList.lastIndex)
        }

        return CacheHistory(latestMsgHistoryList, isEmptyEntrySince, isFullFetchPhase, hasBeforeInCache, hasAfterInCache)
    }


    /**
     * Raw result of the cache query: the entries in page order, the stored empty state and
     * full-fetch phase, and whether more rows exist on either side. Equality compares all five
     * fields.
     */
    class CacheHistory(
            val list: MutableList<HistoryEntry>,
            val isEmpty: DialogsEmptyState?,
            val isFullFetchPhase: Int?,
            val hasBeforeInCache: Boolean,
            val hasAfterInCache: Boolean
    ) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CacheHistory) return false

            return list == other.list &&
                    isEmpty == other.isEmpty &&
                    isFullFetchPhase == other.isFullFetchPhase &&
                    hasBeforeInCache == other.hasBeforeInCache &&
                    hasAfterInCache == other.hasAfterInCache
        }

        override fun hashCode(): Int {
            var result = list.hashCode()
            result = 31 * result + (isEmpty?.hashCode() ?: 0)
            result = 31 * result + (isFullFetchPhase?.hashCode() ?: 0)
            result = 31 * result + hasBeforeInCache.hashCode()
            result = 31 * result + hasAfterInCache.hashCode()
            return result
        }

        override fun toString(): String {
            return "CacheHistory(list=$list, isEmpty=$isEmpty, isFullFetchPhase=$isFullFetchPhase, hasBeforeInCache=$hasBeforeInCache, hasAfterInCache=$hasAfterInCache)"
        }

    }

    /**
     * The explicit equals, hashCode and toString cover the same four fields the data class
     * declares. The generated componentN functions remain available for the destructuring in
     * loadHistory.
     */
    data class CacheInfo(
            val history: CacheHistory,
            val dialogMap: EntityIntMap<Dialog>,
            val msgMap: EntityIntMap<Msg>,
            val phase: Int
    ) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CacheInfo) return false

            return history == other.history &&
                    dialogMap == other.dialogMap &&
                    msgMap == other.msgMap &&
                    phase == other.phase
        }

        override fun hashCode(): Int {
            var result = history.hashCode()
            result = 31 * result + dialogMap.hashCode()
            result = 31 * result + msgMap.hashCode()
            result = 31 * result + phase
            return result
        }

        override fun toString(): String {
            return "CacheInfo(history=$history, dialogMap=$dialogMap, msgMap=$msgMap, phase=$phase)"
        }

    }

    /**
     * Runs as a storage transaction body but reads through env.storage. It collects dialog ids and
     * message ids in entry order, so both loads cover exactly the entries of the page.
     */
    class CacheInfoLoader(private val env: EngineApi, private val since: Peer, private val limit: Int) : Query<CacheInfo> {
        override fun run(storage: EngineStorage): CacheInfo {
            val cacheHistory = loadCacheHistory(env, since, limit)

            val dialogIds = IntArrayList(cacheHistory.list.size)
            val msgIds = IntArrayList(cacheHistory.list.size)
            cacheHistory.list.forEach {
                dialogIds.add(it.dialogId)
                msgIds.add(it.msgId)
            }

            val dialogMap = DialogCacheLoader.load(env, dialogIds)
            val msgMap = MessageCacheLoader.load(env, msgIds)
            // The phase is read in the same transaction as the history, so the phase comparisons
            // in loadHistory refer to this snapshot.
            val changeId = env.storage.profilesDelegate.phase
            return CacheInfo(
                    history = cacheHistory,
                    dialogMap = dialogMap,
                    msgMap = msgMap,
                    phase = changeId
            )
        }
    }

}
