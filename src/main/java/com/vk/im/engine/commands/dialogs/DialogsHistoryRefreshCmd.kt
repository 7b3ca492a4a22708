/*
 * Refreshes one page of the dialog list from the network, starting at a stored position, then
 * writes it to storage and fills in requested dialogs that the page did not return. execute looks
 * up the message id for since and sends GetConversationsCmd. It wraps the response in
 * DialogsListResult and merges it inside a storage transaction through saveSyncResult and
 * DialogsMergeTask. It then runs enqueueMessageFetches for the dialogs that were missing. The
 * tracker times each stage, and the change event dispatched at the end depends on whether any
 * dialogs came back.
 */
package com.vk.im.engine.commands.dialogs

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.commands.messages.MsgHistoryGetArgs
import com.vk.im.engine.commands.messages.MsgHistoryGetCmd
import com.vk.im.engine.event.ContentChangedEvent
import com.vk.im.engine.event.ContentPartialChangedEvent
import com.vk.im.engine.event.MsgSyncStateEvent
import com.vk.im.engine.internal.WorkerTags
import com.vk.im.engine.internal.api_commands.messages.GetConversationsCmd
import com.vk.im.engine.internal.merge.profiles.ConversationMerge
import com.vk.im.engine.internal.merge.dialogs.DialogsBatchUpdate
import com.vk.im.engine.internal.merge.messages.MsgSimpleMerge
import com.vk.im.engine.internal.storage.EngineStorage
import com.vk.im.engine.internal.storage.Query
import com.vk.im.engine.metrics.DialogsRefreshTracker
import com.vk.im.engine.models.Direction
import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.DialogHistoryFlags
import com.vk.im.engine.models.dialogs.DialogInfo
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.utils.collection.IntArraySet
import com.vk.im.engine.utils.collection.IntSet
import kotlin.math.min

/**
 * Обновляет историю диалогов начиная с since, сохраняет результат в БД
 * и дозапрашивает последнее сообщение для диалогов из dialogIds, которых нет в ответе.
 */
class DialogsHistoryRefreshCmd(
    private val since: Peer,
    private val limit: Int,
    private var dialogIds: IntSet,
    private val changerTag: Any?
) : BaseCommand<List<DialogInfo>>() {

    companion object {
        /**
         * Passing this as limit yields the largest page size, 200, because execute caps the step.
         */
        const val NO_LIMIT = Int.MAX_VALUE
        private const val DEFAULT_STEP = 1

        /**
         * Wraps DialogsMergeTask in a storage transaction; execute calls this from within its own
         * runInTransaction block.
         */
        fun saveSyncResult(cmd: DialogsHistoryRefreshCmd, env: EngineApi, syncArgs: DialogsListResult) {
            val storage = env.storage
            storage.runInTransaction(DialogsMergeTask(syncArgs, env, storage))
        }

        /**
         * Copies dialogIds and removes every dialog id present in the response, so only requested
         * dialogs the page lacked remain. For dialogIds {1, 2, 3} and a response holding dialog 2,
         * ids 1 and 3 each get a fetch. The returned set is exactly what was fetched, and execute
         * reports its size to the tracker.
         */
        fun enqueueMessageFetches(cmd: DialogsHistoryRefreshCmd, env: EngineApi, syncArgs: DialogsListResult): IntSet {
            val notSynced = IntArraySet(cmd.dialogIds)
            for (x in syncArgs.dialogs) {
                notSynced.remove(x.dialogId)
            }
            for (i in 0 until notSynced.size()) {
                val dialogId = notSynced[i]
                // Requests the single newest message: weight Peer.max() going BEFORE with limit 1,
                // taken from the network and waiting for it.
                val historyGetArgs = MsgHistoryGetArgs.MsgHistoryGetArgsBuilder()
                    .setDialogId(dialogId)
                    .sinceWeight(Peer.max(), Direction.BEFORE)
                    .setLimit(1)
                    .setSource(Source.NETWORK)
                    .setAwaitNetwork(true)
                    .setChangerTag(cmd.changerTag)
                    .build()
                // Each fetch blocks in turn under this command, so the loop ends only after every
                // fetch has returned.
                env.executeBlocking(cmd, MsgHistoryGetCmd(historyGetArgs))
            }
            return notSynced
        }
    }

    /**
     * Created from the requested limit and the number of dialogIds; execute sets the by-id count
     * before calling finish.
     */
    private val tracker: DialogsRefreshTracker = DialogsRefreshTracker(limit, dialogIds.size())

    override fun toString(): String {
        return "DialogsHistoryRefreshCmd(since=$since, limit=$limit, dialogIds=$dialogIds)"
    }

    /**
     * changerTag is left out of both equality and hashCode, so two commands that differ only in
     * tag compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as DialogsHistoryRefreshCmd
        if (since != other.since) return false
        if (limit != other.limit) return false
        if (dialogIds != other.dialogIds) return false
        return true
    }

    override fun hashCode(): Int {
        var result = since.hashCode()
        result = 31 * result + limit
        result = 31 * result + dialogIds.hashCode()
        return result
    }

    override fun execute(env: EngineApi): List<DialogInfo> {
        // [1] читаем из БД id сообщения для since, с которого начинаем запрос

        // [2] запрос истории диалогов

        // [3] трансформация результатов в обновления для БД

        // [4] для каждого dialogId из запроса, которого нет в ответе, запускаем MsgHistoryGetCmd (since = me, limit = 1)

        val syncVersion = env.storage.profilesDelegate.phase

        // Maps since to a message id; when storage has none for that weight, the request starts
        // from Int.MAX_VALUE.
        val messageId = env.storage.messagesDelegate.historyDelegate.getVkIdByWeight(since) ?: Int.MAX_VALUE
        // The page size is limit plus one, capped at 200: limit 20 gives 21, while limit 250 or
        // NO_LIMIT gives 199 + 1 = 200.
        val step = min(limit, 200 - DEFAULT_STEP) + DEFAULT_STEP

        val syncArgs: DialogsListResult

        val getConversationsCmd = GetConversationsCmd(
            GetConversationsCmd.GetConversationsBuilder()
                .setStartMsgId(messageId)
                .setLimit(step)
                .setLang(env.imConfig.languageCode)
                .setAwaitNetwork(true)
        )

        val conversationsSync = tracker.measure("conversation_history") {
            getConversationsCmd.execute(env.apiConfig)
        }

        // Packs the response together with the starting message id, the page size and the profiles
        // phase, which was read before the request was sent.
        syncArgs = DialogsListResult(conversationsSync, messageId, step, syncVersion)

        tracker.measure("storage") {
            env.storage.runInTransaction(object : Query<Unit> {
                override fun run(storage: EngineStorage) {
                    saveSyncResult(this@DialogsHistoryRefreshCmd, env, syncArgs)
                }
            })
        }

        val byIdFetches = tracker.measure("by_id") {
            enqueueMessageFetches(this, env, syncArgs)
        }
        tracker.setByIdsCount(byIdFetches.size())
        tracker.finish()

        // An empty page sends a full ContentChangedEvent. Otherwise a partial event with the last
        // message reference and count is sent, the returned dialog ids go to the cache dispatcher,
        // and the unread count is saved under DialogsCounterGetCmd.KEY.
        if (syncArgs.dialogCount == 0) {
            env.dispatch(this, ContentChangedEvent(changerTag))
        } else {
            val event = ContentPartialChangedEvent(changerTag, syncArgs.lastMsgRef, syncArgs.dialogCount)

            env.dispatch(this, event)
            // Uses this command as the tag when no changerTag was given.
            env.cacheDispatcher.dispatchDialogs(changerTag ?: this, syncArgs.dialogIds)
            env.storage.keyValueDelegate.putInt(DialogsCounterGetCmd.KEY, syncArgs.unreadCount)
        }
        // Returns a copy of the parsed dialogs.
        return ArrayList(syncArgs.dialogs)
    }

    /**
     * Writes one parsed page into storage in this order: the dialog batch, each latest message,
     * the conversation extras, then the history flags.
     */
    private class DialogsMergeTask(
        private val syncArgs: DialogsListResult,
        private val env: EngineApi,
        private val storage: EngineStorage
    ) : Query<Unit> {

        override fun run(storage: EngineStorage) {
            // The fold keeps the entry with the smallest vkId, and on a tie it keeps the earlier
            // one. Its weight, or null when the map is empty, is passed to DialogsBatchUpdate
            // along with the offset and the end flag.
            val lastMsg = syncArgs.latestMsg.entries.fold(null as Map.Entry<Long, Msg>?) { acc, entry ->
                if (acc == null) entry else if (acc.value.vkId > entry.value.vkId) entry else acc
            }

            DialogsBatchUpdate(syncArgs.dialogs, lastMsg?.value?.weight, syncArgs.offset, syncArgs.isEndReached)
                .map(env)
            for (x in syncArgs.latestMsg) {
                MsgSimpleMerge(x.value).map(env)
            }
            ConversationMerge(syncArgs.extra, syncArgs.offset, syncArgs.timestamp).map(env)
            val historyFlags = DialogHistoryFlags()
            // The history is marked fully loaded only when the page is empty, came from the cache
            // and reached the end; any non-empty page leaves it false.
            historyFlags.isFullyLoaded = syncArgs.dialogs.isEmpty() && syncArgs.isCacheSource && syncArgs.isEndReached
            historyFlags.offset = syncArgs.offset
            // Writes through the storage given to the constructor, not the run argument.
            this.storage.dialogsDelegate.entryDelegate.setHistoryFlags(historyFlags)
        }

    }

}
