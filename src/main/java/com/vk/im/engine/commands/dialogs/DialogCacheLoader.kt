/*
 * Builds Dialog objects for a set of dialog ids from local storage only, with no network access.
 * load reads everything in one storage transaction through StorageFetcher, which returns a
 * CacheInfo snapshot of dialog records, latest-message peers, per-dialog message status flags and
 * the current profiles phase. CacheFillListener then visits each requested id. Ids with no stored
 * record are marked missed. The rest become Dialog objects through buildDialog, and those whose
 * stored phase differs from the snapshot's phase are also marked expired.
 */
package com.vk.im.engine.commands.dialogs

import android.util.SparseArray
import android.util.SparseBooleanArray
import com.vk.core.extensions.containsKey
import com.vk.core.network.ServerTimeDiff
import com.vk.im.engine.EngineApi
import com.vk.im.engine.ImConfig
import com.vk.im.engine.internal.storage.EngineStorage
import com.vk.im.engine.internal.storage.Query
import com.vk.im.engine.internal.storage.dialogmodel.DialogRecord
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.messages.MsgSyncState
import com.vk.im.engine.models.messages.MsgSyncState.ERROR
import com.vk.im.engine.models.messages.MsgSyncState.IN_PROGRESS
import com.vk.im.engine.models.messages.MsgSyncState.REJECTED
import com.vk.im.engine.utils.collection.IntCollection

/**
 * Loads requested dialogs from the storage.
 */
internal object DialogCacheLoader {

    fun load(env: EngineApi, ids: IntCollection): EntityIntMap<Dialog> {
        // An empty request returns an empty map without opening a transaction.
        if (ids.isEmpty) {
            return EntityIntMap(0)
        }

        // Errors count as recent if they happened within the configured throttle interval before
        // now; for example, a local time of 100000 ms and an interval of 30000 ms give a cutoff of
        // 70000. The retry count is passed on as the distance bound for the same recent-error
        // query.
        val args = CacheArgs(
                ids = ids,
                currentUser = Member.fromUserId(env.engineId),
                recentErrorSinceTime = ServerTimeDiff.getLocalTime() - env.imConfig.syncThrottleInterval,
                recentErrorDistanceBeforeLatest = env.imConfig.maxRetryCount
        )

        // All reads share one transaction, so the records, weights, flags and phase describe the
        // same storage state. REJECTED and ERROR are the states treated as failures for both error
        // flags.
        val info = env.storage.runInTransaction(StorageFetcher(args.ids, listOf(REJECTED, ERROR), args.recentErrorSinceTime, args.recentErrorDistanceBeforeLatest))
        val result = EntityIntMap<Dialog>(ids.size())

        // The visitor fills result as a side effect: each id ends up either in cached or marked
        // missed.
        ids.forEach(CacheFillListener(info, result, env))
        return result
    }

    private fun DialogCacheLoader.buildDialog(config: ImConfig, info: CacheInfo, id: Int): Dialog {
        val entry = Dialog()

        val record = info.infoMap[id]

        entry.id = record.id
        entry.peerType = record.peerType
        entry.peerId = record.peerId

        entry.readTillInMsgVkId = record.readTillInMsgVkId
        entry.readTillOutMsgVkId = record.readTillOutMsgVkId
        entry.lastMsgVkId = record.lastMsgVkId
        entry.countUnread = record.countUnread
        // A locally stored push setting takes precedence over the server one, for both the mute
        // deadline and the sound flag.
        entry.notificationsDisabledUntil = (record.pushSettingsLocal ?: record.pushSettingsServer).disabledUntil
        entry.notificationsIsUseSound = (record.pushSettingsLocal ?: record.pushSettingsServer).useSound
        // Dialogs with no latest-message weight get an empty peer instead of null.
        entry.peer = info.weightMap[id] ?: Peer.empty()

        // Ids absent from a boolean map read as false.
        entry.inProgress = info.hasInProgressMap[id]
        entry.hasErrorLatest = info.hasErrorLatestMap[id]
        entry.hasErrorRecently = info.hasErrorRecentlyMap[id]

        entry.writePermission = record.writePermission
        entry.canSendMoney = record.canSendMoney
        entry.canReceiveMoney = record.canReceiveMoney

        entry.pinnedMsg = record.pinnedMsg
        entry.pinnedMsgVisible = record.pinnedMsgVisible

        entry.bar = record.bar
        entry.chatSettings = record.chatSettings

        entry.keyboard = record.keyboard
        entry.keyboardVisible = record.keyboardVisible

        return entry
    }

    private fun DialogCacheLoader.isMissing(info: CacheInfo, id: Int): Boolean {
        return !info.infoMap.containsKey(id)
    }

    private fun DialogCacheLoader.hasNewerError(info: CacheInfo, id: Int): Boolean {
        // Any difference from the snapshot's phase returns true, including the -1 used when no
        // phase id is available.
        val phase = info.infoMap[id]?.phaseId ?: -1
        return phase != info.phase
    }

    /**
     * Holds the snapshot and the output map shared across all visits; env is read for its config
     * when each dialog is built.
     */
    internal class CacheFillListener(
            private val info: CacheInfo,
            private val result: EntityIntMap<Dialog>,
            private val env: EngineApi
    ) : IntCollection.IntVisitor {
        override fun accept(id: Int) {
            val missing = isMissing(info, id)
            if (missing) {
                // No Dialog is put into cached for an id without a record.
                result.markMissed(id)
                return
            }

            val value = buildDialog(env.imConfig, info, id)
            result.cached.put(id, value)

            // entries stored in another phase than the current one are outdated
            if (hasNewerError(info, id)) {
                result.markExpired(id)
            }
        }
    }

    /**
     * Query run inside the storage transaction. statuses are the sync states that count as errors,
     * and sinceTime and distance bound the recent-error lookup.
     */
    internal class StorageFetcher(
            private val ids: IntCollection,
            private val statuses: List<MsgSyncState>,
            private val sinceTime: Long,
            private val distance: Int
    ) : Query<CacheInfo> {
        override fun run(storage: EngineStorage): CacheInfo {
            val dialogsStorage = storage.dialogs.entryStorage()
            val messagesHistoryStorage = storage.messages.historyDelegate()
            val messagesEntryStorage = storage.messages.entryDelegate()

            val infoMap = dialogsStorage.getByIds(ids)
            val weightMap = messagesHistoryStorage.getLatestWeights(ids)
            val hasInProgressMap = messagesEntryStorage.hasStatus(ids, IN_PROGRESS)
            val hasErrorLatestMap = messagesEntryStorage.hasStatuses(ids, statuses)
            val hasErrorRecentlyMap = messagesEntryStorage.hasStatusesSince(ids, statuses, sinceTime, distance)
            // The phase is read in the same transaction as the records, so the expiry check in
            // CacheFillListener compares against a consistent value.
            val phase = storage.profilesDelegate.phase

            return CacheInfo(infoMap, weightMap, hasInProgressMap, hasErrorLatestMap, hasErrorRecentlyMap, phase)
        }
    }

    private data class CacheArgs(
            val ids: IntCollection,
            val currentUser: Member,
            val recentErrorSinceTime: Long,
            val recentErrorDistanceBeforeLatest: Int
    )

    /**
     * Snapshot keyed by dialog id. infoMap alone decides which ids are missing, and the boolean
     * maps answer false for ids they lack.
     */
    internal data class CacheInfo(
            val infoMap: SparseArray<DialogRecord>,
            val weightMap: SparseArray<Peer>,
            val hasInProgressMap: SparseBooleanArray,
            val hasErrorLatestMap: SparseBooleanArray,
            val hasErrorRecentlyMap: SparseBooleanArray,
            val phase: Int
    )
}
