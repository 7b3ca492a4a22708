package com.vk.im.engine.internal.merge.messages

import com.vk.im.engine.EngineApi
import com.vk.im.engine.models.Peer

/**
 * Decides whether the stored history next to a new edge entry needs another update. An entry from
 * a different phaseId always counts as needing one.
 */
object DialogMigration {
    @JvmStatic
    fun needsPrevUpdate(engine: EngineApi, dialogId: Int, middleElementWeight: Peer, phaseId: Int): Boolean {
        // check for the entry with exactly this weight
        val msg = engine.storage.messagesDelegate.historyDelegate.getMessageByWeight(middleElementWeight)
        if (msg != null) {
            return msg.isNeedsPrevHeader || msg.phaseId != phaseId
        }
        // If there is no exact match, the gap is judged by the nearest stored neighbour. The
        // earlier neighbour is checked first here.
        val entry = engine.storage.messagesDelegate.historyDelegate.getNeigbourMessages(dialogId, middleElementWeight)
        val earlier = entry.first
        val later = entry.second
        // if has earlier
        if (earlier != null) {
            return earlier.isNeedsNextHeader || earlier.phaseId != phaseId
        }
        // if has later
        if (later != null) {
            return later.isNeedsPrevHeader || later.phaseId != phaseId
        }
        // No stored neighbours at all: the side is unknown, so it needs an update.
        return true
    }

    @JvmStatic
    fun needsNextUpdate(engine: EngineApi, dialogId: Int, middleElementWeight: Peer, phaseId: Int): Boolean {
        // check for the entry with exactly this weight
        val msg = engine.storage.messagesDelegate.historyDelegate.getMessageByWeight(middleElementWeight)
        if (msg != null) {
            return msg.isNeedsNextHeader || msg.phaseId != phaseId
        }
        // Mirrors needsPrevUpdate, but checks the later neighbour first.
        val entry = engine.storage.messagesDelegate.historyDelegate.getNeigbourMessages(dialogId, middleElementWeight)
        val earlier = entry.first
        val later = entry.second
        // if has later
        if (later != null) {
            return later.isNeedsPrevHeader || later.phaseId != phaseId
        }
        // if has earlier
        if (earlier != null) {
            return earlier.isNeedsNextHeader || earlier.phaseId != phaseId
        }
        return true
    }
}
