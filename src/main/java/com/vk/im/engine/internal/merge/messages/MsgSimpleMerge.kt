/*
 * Writes server messages of one dialog into local storage so the stored range around them matches
 * the server. The builder collects the dialog, the messages or an anchor message id, and flags for
 * replacing everything before or after, and the init block validates them. doMap works in one
 * storage transaction. It stamps each message with a weight and the current phase and turns the
 * messages into history entries with edge gap flags. It then clears old flags, deletes synced
 * messages in the affected ranges, and saves both stores and the dialog's history meta. An empty
 * list only clears around the anchor.
 */
package com.vk.im.engine.internal.merge.messages

import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.IdValidator
import com.vk.im.engine.internal.match.MsgMatcher
import com.vk.im.engine.internal.merge.Transformer
import com.vk.im.engine.internal.storage.EngineStorage
import com.vk.im.engine.internal.storage.CompareMode
import com.vk.im.engine.internal.storage.Query
import com.vk.im.engine.internal.storage.delegates.messages.entry.MsgCondition
import com.vk.im.engine.internal.storage.delegates.messages.history.MsgHistoryEntryCondition
import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.messages.HistoryEntry
import com.vk.im.engine.models.messages.DialogMigration as HistoryMeta
import com.vk.im.log.LogManager
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgSyncState

/**
 * Merges server msgs of a single dialog into the history storage.
 * Converts to HistoryEntry.
 */
class MsgSimpleMerge private constructor(
        builder: MessagesMergeBuilder
) : Transformer<List<Msg>>() {
    private val dialogId: Int
    private val anchorMsgVkId: Int
    private val msgList: List<Msg>
    /**
     * When non-null, this sets the first entry's hasSpaceBefore directly and wins over
     * isUpdatePrev and the stored neighbours.
     */
    private val overridePrev: Boolean?
    private val overrideNext: Boolean?
    private val isUpdatePrev: Boolean
    private val isUpdateNext: Boolean

    class MessagesMergeBuilder {
        var dialogId: Int = 0
            private set
        /**
         * Stays -1 until withMsg or withMsgList sets it, and the init block checks it with
         * IdValidator.
         */
        var anchorMsgVkId: Int = -1
            private set
        var msgList: List<Msg> = emptyList()
            private set
        var overridePrev: Boolean? = null
            private set
        var overrideNext: Boolean? = null
            private set
        var isUpdatePrev: Boolean = false
            private set
        var isUpdateNext: Boolean = false
            private set

        fun withDialogId(dialogId: Int): MessagesMergeBuilder {
            this.dialogId = dialogId
            return this
        }

        fun withMsg(msg: Msg): MessagesMergeBuilder {
            this.msgList = listOf(msg)
            this.anchorMsgVkId = msg.vkId
            return this
        }

        /**
         * The anchor is passed separately so an empty list can still mark the position whose
         * surroundings get cleared.
         */
        fun withMsgList(msgList: List<Msg>, anchorMsgVkId: Int): MessagesMergeBuilder {
            this.msgList = msgList
            this.anchorMsgVkId = anchorMsgVkId
            return this
        }

        fun withOverrideNext(overrideNext: Boolean?): MessagesMergeBuilder {
            this.overrideNext = overrideNext
            return this
        }

        fun withUpdatePrev(updatePrev: Boolean): MessagesMergeBuilder {
            this.isUpdatePrev = updatePrev
            return this
        }

        fun withUpdateNext(updateNext: Boolean): MessagesMergeBuilder {
            this.isUpdateNext = updateNext
            return this
        }

        fun build(): MsgSimpleMerge {
            return MsgSimpleMerge(this)
        }
    }

    init {
        require(IdValidator.isValidDialogId(builder.dialogId)) { "Illegal dialogId value: ${builder.dialogId}" }
        require(IdValidator.isValidMsgVkId(builder.anchorMsgVkId)) { "Illegal anchorMsgVkId value: ${builder.anchorMsgVkId}" }
        // Only synced messages are accepted, because the range deletes below touch only rows in
        // sync state DONE.
        require(builder.msgList.none { it.isNotSynced }) { "Illegal msgList value (contains local messages): ${builder.msgList}" }
        require(builder.msgList.all { it.dialogId == builder.dialogId }) { "Illegal msgList value (contains messages from different dialogs): ${builder.msgList}" }
        this.dialogId = builder.dialogId
        this.anchorMsgVkId = builder.anchorMsgVkId
        this.msgList = builder.msgList
        this.overridePrev = builder.overridePrev
        this.overrideNext = builder.overrideNext
        this.isUpdatePrev = builder.isUpdatePrev
        this.isUpdateNext = builder.isUpdateNext
    }

    constructor(msg: Msg) : this(MessagesMergeBuilder()
            .withDialogId(msg.dialogId)
            .withMsg(msg))

    override fun doMap(engine: EngineApi): List<Msg> {
        try {
            // With an empty list, only the storage around the anchor is reset, and nothing is
            // returned.
            if (msgList.isEmpty()) {
                // No msgs: only reset the history around the anchor msg
                engine.storage.runInTransaction(object : Query<Unit> {
                    override fun run(storage: EngineStorage) {
                        val phaseId = storage.profilesDelegate.phase
                        val msg = storage.messagesDelegate.historyDelegate.getMessageByVkId(anchorMsgVkId)
                        val neighbours = storage.messagesDelegate.historyDelegate.getNeighbourMessagesByVkId(dialogId, anchorMsgVkId)

                        if (isUpdatePrev) {
                            // The upper bound is the anchor's own weight, or the next later stored
                            // entry when the anchor is missing. The final fallback is Peer.max(),
                            // which clears flags across the whole dialog.
                            clearFlagsInRange(engine, dialogId, Peer.min(), msg?.weight ?: neighbours.later?.weight ?: Peer.max())
                            deleteMessagesInVkIdRange(engine, dialogId, 1, anchorMsgVkId)
                        }

                        if (isUpdateNext) {
                            clearFlagsInRange(engine, dialogId, msg?.weight ?: neighbours.earlier?.weight ?: Peer.min(), Peer.max())
                            deleteMessagesInVkIdRange(engine, dialogId, anchorMsgVkId, Int.MAX_VALUE)
                        }
                        // The meta flag is true only when both sides were replaced, meaning the
                        // whole history around the anchor was reset.
                        updateHistoryMeta(engine, dialogId, isUpdatePrev && isUpdateNext, phaseId)
                    }
                })
                return emptyList()
            } else {
                // Sorting by vkId makes the first and last entries the range bounds. Weights
                // follow the same order, since each weight is vkId shl 24; for example, vkId 5
                // gives weight 83886080.
                val sortedMsgs = msgList.sortedBy { it.vkId }
                return engine.storage.runInTransaction(object : Query<List<Msg>> {
                    override fun run(storage: EngineStorage): List<Msg> {
                        val phaseId = storage.profilesDelegate.phase
                        val msgs = matchAndWeigh(engine, dialogId, sortedMsgs, phaseId)
                        val entries = buildHistoryEntries(engine, dialogId, msgs, overridePrev, overrideNext, isUpdatePrev, isUpdateNext, phaseId)
                        val minWeight = entries.first().weight
                        val maxWeight = entries.last().weight
                        val minVkId = entries.first().vkId
                        val maxVkId = entries.last().vkId
                        // Old gap flags and synced messages inside the new range are dropped
                        // first. Stored messages in that range that the server no longer returned
                        // disappear once the new rows are written.
                        clearFlagsInRange(engine, dialogId, minWeight, maxWeight)
                        deleteMessagesInVkIdRange(engine, dialogId, minVkId, maxVkId)
                        // Replacing the earlier side extends the clear and delete from the
                        // dialog's start, vkId 1, up to the first new message.
                        if (isUpdatePrev) {
                            clearFlagsInRange(engine, dialogId, Peer.min(), minWeight)
                            deleteMessagesInVkIdRange(engine, dialogId, 1, minVkId)
                        }
                        if (isUpdateNext) {
                            clearFlagsInRange(engine, dialogId, maxWeight, Peer.max())
                            deleteMessagesInVkIdRange(engine, dialogId, maxVkId, Int.MAX_VALUE)
                        }
                        // Both stores are written only after the deletes, so the new rows are not
                        // removed by the same range deletes.
                        saveEntries(engine, msgs)
                        saveMessages(engine, entries)
                        updateHistoryMeta(engine, dialogId, false, phaseId)
                        return msgs
                    }
                })
            }
        } catch (e: Exception) {
            // The failure is logged and rethrown, so the transaction does not commit and the
            // caller still sees the error.
            LogManager.getLogger("MsgSimpleMerge").error("MsgHistoryFromServerMerge failure!", e)
            throw e
        }
    }

    /**
     * Only rows with vkId 0 in the weight range are matched; their gap flags on both sides are
     * cleared and the rows are written back.
     */
    private fun clearFlagsInRange(engine: EngineApi, dialogId: Int, from: Peer, to: Peer) {
        val condition = MsgHistoryEntryCondition.MsgHistoryEntryConditionBuilder()
                .addDialogId(dialogId)
                .setWeightRange(from, to)
                .setVkIdCompare(CompareMode.EQUAL, 0)
                .build()
        val msgs = engine.storage.messagesDelegate.historyDelegate.findMessagesByEntryCondition(condition)
        msgs.forEach { m ->
            m.hasSpaceBefore = false
            m.hasSpaceAfter = false
        }
        engine.storage.messagesDelegate.historyDelegate.replaceMessages(msgs)
    }

    /**
     * One condition drives the deletion in both the history store and the entry store, limited to
     * this dialog, the vkId range and rows already in sync state DONE.
     */
    private fun deleteMessagesInVkIdRange(engine: EngineApi, dialogId: Int, minVkId: Int, maxVkId: Int) {
        val condition = MsgCondition.Builder()
                .byDialogId(dialogId)
                .byVkIdRange(minVkId, maxVkId)
                .bySyncState(CompareMode.EQUAL, MsgSyncState.DONE)
                .build()
        engine.storage.messagesDelegate.historyDelegate.deleteMessages(condition)
        engine.storage.messagesDelegate.entryDelegate.deleteByCondition(condition)
    }

    private fun updateHistoryMeta(engine: EngineApi, dialogId: Int, isUpdate: Boolean, phaseId: Int) {
        engine.storage.messagesDelegate.historyDelegate.saveHistoryMeta(HistoryMeta(dialogId, isUpdate, phaseId))
    }

    /**
     * The weight built here has localId 0 and the sync bit unset, so it depends only on the vkId.
     */
    private fun matchAndWeigh(engine: EngineApi, dialogId: Int, msgs: List<Msg>, phaseId: Int): List<Msg> {
        val msgs1 = MsgMatcher.matchMessages(engine, msgs)
        for (msg in msgs1) {
            msg.weight = CacheCleaner.peerOf(msg)
            msg.phaseId = phaseId
        }
        return msgs1
    }

    private fun buildHistoryEntries(engine: EngineApi, dialogId: Int, msgs: List<Msg>, overridePrev: Boolean?, overrideNext: Boolean?, isUpdatePrev: Boolean, isUpdateNext: Boolean, phaseId: Int): List<HistoryEntry> {
        // Every entry starts with no gaps; only the two edge entries get flags below.
        val entries1 = msgs.map { HistoryEntry(it.dialogId, it.localId, it.vkId, it.cnvMsgId, it.time, it.isHidden, it.weight, false, false, it.phaseId) }
        // 1st Msg
        val b3 = entries1.first()
        // last Msg
        val b4 = entries1.last()
        // Precedence for each edge flag is the explicit override, then false when that side is
        // being replaced, then a check of the stored history at the edge weight.
        if (overridePrev != null) {
            b3.hasSpaceBefore = overridePrev
        } else if (isUpdatePrev) {
            b3.hasSpaceBefore = false
        } else {
            b3.hasSpaceBefore = DialogMigration.needsPrevUpdate(engine, dialogId, b3.weight, phaseId)
        }

        if (overrideNext != null) {
            b4.hasSpaceAfter = overrideNext
        } else if (isUpdateNext) {
            b4.hasSpaceAfter = false
        } else {
            b4.hasSpaceAfter = DialogMigration.needsNextUpdate(engine, dialogId, b4.weight, phaseId)
        }
        return entries1
    }

    private fun saveEntries(engine: EngineApi, msgs: List<Msg>) {
        engine.storage.messagesDelegate.entryDelegate.put(msgs)
    }

    private fun saveMessages(engine: EngineApi, entries: List<HistoryEntry>) {
        engine.storage.messagesDelegate.historyDelegate.replaceMessages(entries)
    }
}
