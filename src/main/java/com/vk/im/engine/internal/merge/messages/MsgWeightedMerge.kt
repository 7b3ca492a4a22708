/*
 * Inside one storage transaction, gives each message a weight unless the AUTO strategy lets it
 * keep the one it has, stamps the current storage phase on it, and then writes the message entries
 * and their history rows. A dialog's latest weight is read before any message of the batch is
 * written. So messages of one dialog in the same batch all see the same last sent id.
 */
package com.vk.im.engine.internal.merge.messages

import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.merge.Transformer
import com.vk.im.engine.internal.storage.EngineStorage
import com.vk.im.engine.internal.storage.Query
import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.messages.HistoryEntry
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.utils.collection.IntCollections

/**
 * Stores messages of this device (not sent yet, or being sent) in their dialogs' history: each gets its weight
 * after a sent message ([WeightStrategy]) and the phase of the storage, and is saved with its history entry.
 */
class MsgWeightedMerge(
        private val msgs: List<Msg>,
        private val strategy: WeightStrategy
) : Transformer<List<Msg>>() {

    constructor(msg: Msg, strategy: WeightStrategy) : this(listOf(msg), strategy)

    fun merge(engine: EngineApi): List<Msg> = map(engine)

    override fun doMap(engine: EngineApi): List<Msg> {
        // An empty list is returned at once, without opening a transaction.
        if (msgs.isEmpty()) return msgs
        return engine.storage.runInTransaction(object : Query<List<Msg>> {
            override fun run(storage: EngineStorage): List<Msg> {
                val phaseId = storage.profilesDelegate.phase
                val history = storage.messagesDelegate.historyDelegate
                for (msg in msgs) {
                    // FORCE_LATEST always computes a new weight; AUTO computes one only while the
                    // weight is still Peer.empty().
                    val keep = strategy == WeightStrategy.AUTO && msg.weight != Peer.empty()
                    if (!keep) {
                        val latest = history.getLatestWeights(IntCollections.of(msg.dialogId)).get(msg.dialogId)
                        // A dialog with no stored history gives 0 as the last sent id.
                        val lastSentVkId = if (latest == null) 0 else CacheCleaner.vkIdOf(latest)
                        msg.weight = MsgWeightHelper.forUnsent(msg, lastSentVkId)
                    }
                    msg.phaseId = phaseId
                }
                storage.messagesDelegate.entryDelegate.put(msgs)
                history.replaceMessages(msgs.map {
                    HistoryEntry(it.dialogId, it.localId, it.vkId, it.cnvMsgId, it.time, it.isHidden, it.weight, false, false, it.phaseId)
                })
                return msgs
            }
        })
    }
}
