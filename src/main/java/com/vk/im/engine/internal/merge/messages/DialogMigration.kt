/*
 * Decides whether stored history on one side of a weight is incomplete and must be fetched again.
 * Each check first looks for an entry at exactly that weight, then for its nearest stored
 * neighbours in the dialog. It answers true when the chosen entry marks a gap on that side or has
 * a phase other than phaseId, and also when nothing is stored.
 */
package com.vk.im.engine.internal.merge.messages

import com.vk.im.engine.EngineApi
import com.vk.im.engine.models.Peer

object DialogMigration {
    @JvmStatic
    fun needsPrevUpdate(engine: EngineApi, dialogId: Int, middleElementWeight: Peer, phaseId: Int): Boolean {
        // check for the entry with exactly this weight
        val msg = engine.storage.messagesDelegate.historyDelegate.getMessageByWeight(middleElementWeight)
        if (msg != null) {
            return msg.hasSpaceBefore || msg.phaseId != phaseId
        }
        val entry = engine.storage.messagesDelegate.historyDelegate.getNeighbourMessagesByWeight(dialogId, middleElementWeight)
        val earlier = entry.earlier
        val later = entry.later
        // if has earlier
        if (earlier != null) {
            // With no exact entry, the earlier neighbour's gap after it covers the space just
            // before the weight, so it is checked first.
            return earlier.hasSpaceAfter || earlier.phaseId != phaseId
        }
        // if has later
        if (later != null) {
            return later.hasSpaceBefore || later.phaseId != phaseId
        }
        return true
    }

    @JvmStatic
    fun needsNextUpdate(engine: EngineApi, dialogId: Int, middleElementWeight: Peer, phaseId: Int): Boolean {
        // check for the entry with exactly this weight
        val msg = engine.storage.messagesDelegate.historyDelegate.getMessageByWeight(middleElementWeight)
        if (msg != null) {
            return msg.hasSpaceAfter || msg.phaseId != phaseId
        }
        val entry = engine.storage.messagesDelegate.historyDelegate.getNeighbourMessagesByWeight(dialogId, middleElementWeight)
        val earlier = entry.earlier
        val later = entry.later
        // if has later
        if (later != null) {
            // Mirrors needsPrevUpdate: the later neighbour's gap before it is the space just after
            // the weight.
            return later.hasSpaceBefore || later.phaseId != phaseId
        }
        // if has earlier
        if (earlier != null) {
            return earlier.hasSpaceAfter || earlier.phaseId != phaseId
        }
        return true
    }
}
