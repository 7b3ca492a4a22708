/*
 * Fetches groups by id according to a Source: from local storage, from the network, or from
 * storage with missing and stale entries refreshed by the network. A cached group is stale once
 * its sync time is older than the configured group cache lifetime. Network results are stamped
 * with the current local time and written through GroupMerge. Non-empty changes are posted to the
 * cache dispatcher under the owner or this command.
 */
package com.vk.im.engine.commands.groups

import com.vk.core.extensions.contains
import com.vk.core.network.ServerTimeDiff
import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.internal.api_commands.groups.GroupsGetByIdCommand
import com.vk.im.engine.internal.merge.groups.GroupMerge
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.groups.Group
import com.vk.im.engine.utils.collection.IntArraySet
import com.vk.im.engine.utils.collection.IntCollection

class GroupsGetByIdCmd(
    private val ids: IntCollection,
    private val source: Source,
    private val awaitNetwork: Boolean = false,
    private val owner: Any? = null
) : BaseCommand<EntityIntMap<Group>>() {

    override fun execute(engine: EngineApi): EntityIntMap<Group> {
        // Empty input returns an empty map with no storage read, no request and no post.
        if (ids.isEmpty) {
            return EntityIntMap(0)
        }

        val result = when (source) {
            Source.CACHE -> loadFromCache(engine, ids)
            Source.ACTUAL -> {
                // Only missing or expired entries are requested from the network
                val cachedResult = loadFromCache(engine, ids)
                val networkResult =
                    loadFromNetwork(engine, cachedResult.groups.collectMissedExpired(), awaitNetwork)
                // Refreshed groups are merged over the stale cached ones, and only the network
                // part is posted as changes.
                cachedResult.groups.mergeFrom(networkResult.groups)
                Result(cachedResult.groups, networkResult.changes)
            }
            Source.NETWORK -> loadFromNetwork(engine, ids, awaitNetwork)
        }

        if (result.changes.isNotEmpty) {
            // The caller-given owner is used when set; otherwise this command is the owner.
            engine.cacheDispatcher.postGroupList(owner ?: this, result.changes)
        }

        return result.groups
    }

    /**
     * owner is left out of hash and equality, so commands that differ only by owner compare equal.
     */
    override fun hashCode(): Int {
        var result = ids.hashCode()
        result = 31 * result + source.hashCode()
        result = 31 * result + awaitNetwork.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Unlike the email command, this is an is-check, so a subclass instance can compare equal.
        if (other !is GroupsGetByIdCmd) return false

        if (ids != other.ids) return false
        if (source != other.source) return false
        if (awaitNetwork != other.awaitNetwork) return false

        return true
    }

    override fun toString(): String {
        return "GroupsGetByIdCmd(ids=$ids, source=$source, awaitNetwork=$awaitNetwork)"
    }

    private data class Result(
        val groups: EntityIntMap<Group> = EntityIntMap(0),
        val changes: EntityIntMap<Group> = EntityIntMap(0)
    )

    companion object {
        /**
         * With a local time of 1000 and a lifetime of 300, the cutoff is 700, so a group synced at
         * 700 is expired and one synced at 701 is fresh.
         */
        private fun loadFromCache(engine: EngineApi, ids: IntCollection): Result {
            // Groups synced at or before this moment are treated as expired
            val cacheSyncTime = ServerTimeDiff.getLocalTime() - engine.imConfig.groupInfoCacheLifetime
            val localGroups = engine.storage.groupsDelegate.getById(ids)

            val missed = IntArraySet()
            val expired = IntArraySet()
            ids.forEach(IntCollection.IntVisitor {
                val groups = localGroups.get(it)
                when {
                    groups == null -> missed.add(it)
                    // Groups that are found but stale are still returned, yet flagged for an
                    // ACTUAL refresh.
                    groups.syncTime <= cacheSyncTime -> expired.add(it)
                }
            })

            // Changes take the default empty map, so CACHE requests never post.
            return Result(EntityIntMap(localGroups, missed, expired))
        }

        private fun loadFromNetwork(
            engine: EngineApi,
            ids: IntCollection,
            awaitNetwork: Boolean
        ): Result {
            if (ids.isEmpty) {
                return Result()
            }

            val groups = GroupsGetByIdCommand(ids, awaitNetwork).execute(
                engine.apiConfig
            )

            // One timestamp taken after the request marks every group in this batch, which resets
            // their expiry.
            val syncTime = ServerTimeDiff.getLocalTime()

            GroupMerge(groups, syncTime).map(engine)

            val missed = IntArraySet()
            val expired = IntArraySet()
            // Ids the server did not return are marked missed.
            ids.forEach(IntCollection.IntVisitor { if (!groups.contains(it)) missed.add(it) })

            val changes = EntityIntMap(groups, missed, expired)
            // Everything fetched counts as a change, passed on as changes.copy() rather than as
            // the same object.
            return Result(changes, changes.copy())
        }
    }
}
