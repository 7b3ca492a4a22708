/*
 * Merges a freshly loaded message history window with the cached one, keeping the update's
 * messages and borrowing cached messages that lie beyond its ends. merge compares the first and
 * last weights of both lists and picks one of four cases, handing two of them to mergeBefore or
 * mergeBoth. Cached messages are added on a side only when the update reports history there that
 * is both present and cached, and never when the update marks them expired. Each result is a
 * MsgHistory built from the update, whose expired set and edge flags are then adjusted.
 */
package com.vk.im.engine.utils

import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgHistory

object MessageHistoryMerger {

    fun merge(cache: MsgHistory, update: MsgHistory): MsgHistory {
        val firstId = if (update.list.isNotEmpty()) update.list.first().weight else Peer.FIRST
        val lastId = if (update.list.isNotEmpty()) update.list.last().weight else Peer.LAST

        // Update covers the whole cached range
        var hasPart = false
        // With an empty cache none of the four range checks can match, so the update is returned
        // as a copy.
        if (cache.list.isNotEmpty()) {
            val cacheFirstId = cache.list.first().weight
            val cacheLastId = cache.list.last().weight
            if (firstId <= cacheFirstId && lastId >= cacheLastId) {
                hasPart = true
            }
        }
        if (hasPart) {
            return update.copy()
        }

        // Cached messages follow the update
        var hasTail = false
        if (cache.list.isNotEmpty()) {
            val cacheFirstId = cache.list.first().weight
            val cacheLastId = cache.list.last().weight
            if (firstId <= cacheFirstId && lastId < cacheLastId) {
                hasTail = true
            }
        }
        if (hasTail) {
            // The tail is added only when the update says later history exists and is cached, and
            // messages the update marks expired are filtered out.
            if (update.hasHistoryAfter && update.hasHistoryAfterCached) {
                val addition = cache.list
                    .filter { msg -> msg.weight > lastId && !update.isExpired(msg.id) }

                if (addition.isEmpty()) return update.copy()

                val merged = MsgHistory(update)
                merged.list.addAll(addition)
                copyExpired(target = merged, source = cache, additionSection = addition)
                // The merged list now ends with cache messages, so the after flags must describe
                // the cache's end.
                merged.hasHistoryAfter = cache.hasHistoryAfter
                merged.hasHistoryAfterCached = cache.hasHistoryAfterCached
                return merged
            }
            return update.copy()
        }

        // Cached messages precede the update
        var after = false
        if (cache.list.isNotEmpty()) {
            val cacheFirstId = cache.list.first().weight
            val cacheLastId = cache.list.last().weight
            // For example, with cache weights 1..10 and update 5..12, the first weight is greater
            // and the last covers the cache, so cache messages below 5 can be prepended.
            if (firstId > cacheFirstId && lastId >= cacheLastId) {
                after = true
            }
        }
        if (after) {
            return mergeBefore(cache = cache, update = update, firstId = firstId)
        }

        // Update lies inside the cached range
        var before = false
        if (cache.list.isNotEmpty()) {
            val cacheFirstId = cache.list.first().weight
            val cacheLastId = cache.list.last().weight
            // For example, with cache 1..10 and update 4..6, cache messages below 4 and above 6
            // may be added on either side.
            if (firstId > cacheFirstId && lastId < cacheLastId) {
                before = true
            }
        }
        if (before) {
            return mergeBoth(cache = cache, update = update, firstId = firstId, lastId = lastId)
        }

        // Nothing to merge
        return update.copy()
    }

    private fun mergeBefore(cache: MsgHistory, update: MsgHistory, firstId: Peer): MsgHistory {
        if (!update.hasHistoryBefore || !update.hasHistoryBeforeCached) {
            return update.copy()
        }

        val addition = cache.list
            .filter { msg -> msg.weight < firstId && !update.isExpired(msg.id) }

        if (addition.isEmpty()) return update.copy()

        val merged = MsgHistory(update)
        // Inserting at index 0 keeps ascending weight order, because every addition weighs less
        // than the update's first message.
        merged.list.addAll(0, addition)
        copyExpired(target = merged, source = cache, additionSection = addition)
        merged.hasHistoryBefore = cache.hasHistoryBefore
        merged.hasHistoryBeforeCached = cache.hasHistoryBeforeCached
        return merged
    }

    private fun mergeBoth(cache: MsgHistory, update: MsgHistory, firstId: Peer, lastId: Peer): MsgHistory {
        val skipBeforePart = !update.hasHistoryBefore || !update.hasHistoryBeforeCached
        val skipAfterPart = !update.hasHistoryAfter || !update.hasHistoryAfterCached

        if (skipBeforePart && skipAfterPart) {
            return update.copy()
        }

        val additionBefore = if (skipBeforePart) {
            emptyList()
        } else {
            cache.list
                .filter { msg -> msg.weight < firstId && !update.isExpired(msg.id) }
        }

        val additionAfter = if (skipAfterPart) {
            emptyList()
        } else {
            cache.list
                .filter { msg -> msg.weight > lastId && !update.isExpired(msg.id) }
        }

        // A side counts as extended only if it actually gained messages; otherwise its flags stay
        // as the update had them.
        val useBeforeCache = !skipBeforePart && additionBefore.isNotEmpty()
        val useAfterCache = !skipAfterPart && additionAfter.isNotEmpty()

        val merged = MsgHistory(update)
        merged.list.addAll(0, additionBefore)
        merged.list.addAll(additionAfter)
        copyExpired(target = merged, source = cache, additionSection = additionBefore)
        copyExpired(target = merged, source = cache, additionSection = additionAfter)
        merged.hasHistoryBefore = if (useBeforeCache) cache.hasHistoryBefore else update.hasHistoryBefore
        merged.hasHistoryBeforeCached = if (useBeforeCache) cache.hasHistoryBeforeCached else update.hasHistoryBeforeCached
        merged.hasHistoryAfter = if (useAfterCache) cache.hasHistoryAfter else update.hasHistoryAfter
        merged.hasHistoryAfterCached = if (useAfterCache) cache.hasHistoryAfterCached else update.hasHistoryAfterCached
        return merged
    }

    /**
     * Copies the cache's expired marks only for the messages that were taken from the cache.
     */
    private fun copyExpired(target: MsgHistory, source: MsgHistory, additionSection: List<Msg>) {
        for (msg in additionSection) {
            if (source.expired.contains(msg.id)) {
                target.expired.add(msg.id)
            }
        }
    }
}
