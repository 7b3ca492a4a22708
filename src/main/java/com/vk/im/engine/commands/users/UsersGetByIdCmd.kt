/*
 * Fetches users by id as an EntityIntMap that also records which ids were missed and which
 * expired. CACHE reads storage and marks ids that are absent or were synced at or before the cache
 * lifetime cutoff; NETWORK requests all ids, merges the response through UserMerge and marks ids
 * the server did not return as missed. ACTUAL reads the cache first and requests only its missed
 * and expired ids, merging them into the cached map. Users that come from the network are also
 * returned as changes, which execute posts to the cache dispatcher when there are any.
 */
package com.vk.im.engine.commands.users

import com.vk.core.extensions.SparseArrayExtensions
import com.vk.core.network.ServerTimeDiff
import com.vk.im.api.exceptions.VKApiException
import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.internal.api_commands.users.UsersGetCommand
import com.vk.im.engine.internal.merge.users.UserMerge
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.users.User
import com.vk.im.engine.utils.collection.IntArrayList
import com.vk.im.engine.utils.collection.IntArraySet
import com.vk.im.engine.utils.collection.IntCollection
import java.io.IOException

class UsersGetByIdCmd(
        private val ids: IntCollection,
        private val source: Source,
        private val awaitNetwork: Boolean,
        private val changerTag: Any?
) : BaseCommand<EntityIntMap<User>>() {

    /**
     * A single id is wrapped in a one-element IntArrayList.
     */
    constructor(userIds: Int, source: Source, awaitNetwork: Boolean, changerTag: Any?)
            : this(IntArrayList.of(userIds), source, awaitNetwork, changerTag)

    constructor(ids: IntCollection, source: Source) : this(ids, source, false, null)
    constructor(id: Int, source: Source) : this(id, source, false, null)

    /**
     * changerTag is left out of both equals and hashCode, so commands that differ only in tag
     * compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is UsersGetByIdCmd -> false
            ids != other.ids -> false
            source != other.source -> false
            awaitNetwork != other.awaitNetwork -> false
            else -> true
        }
    }

    override fun hashCode(): Int {
        var result = ids.hashCode()
        result = (31 * result) + source.hashCode()
        result = (31 * result) + awaitNetwork.hashCode()
        return result
    }

    override fun toString(): String {
        return when (source) {
            // For CACHE the id list is left out of the text.
            Source.CACHE -> "UsersGetByIdCmd(source=$source, awaitNetwork=$awaitNetwork)"
            else -> "UsersGetByIdCmd(ids=$ids, source=$source, awaitNetwork=$awaitNetwork)"
        }
    }

    @Throws(VKApiException::class, IOException::class, InterruptedException::class)
    override fun execute(env: EngineApi): EntityIntMap<User> {
        // An empty id collection returns an empty map without reading storage or the network.
        if (ids.isEmpty) return EntityIntMap<User>(0)
        val result = when (source) {
            Source.CACHE -> {
                loadFromCache(env, ids)
            }
            Source.ACTUAL -> {
                // Only users missing from the cache or expired there are requested again
                val cached = loadFromCache(env, ids)
                val missedOrExpired = cached.users.collectMissedExpired()
                val fromNetwork = loadFromNetwork(env, missedOrExpired, awaitNetwork)
                // Only the users fetched in this step are reported as changes; cached users are
                // not.
                cached.users.mergeFrom(fromNetwork.users)
                Result(cached.users, fromNetwork.changes)
            }
            Source.NETWORK -> {
                loadFromNetwork(env, ids, awaitNetwork)
            }
        }
        // A CACHE read always has empty changes and never posts.
        if (result.changes.isNotEmpty()) {
            env.cacheDispatcher.postUserList(changerTag ?: this, result.changes)
        }
        return result.users
    }

    private data class Result(val users: EntityIntMap<User> = EntityIntMap(0),
                              val changes: EntityIntMap<User> = EntityIntMap(0))

    companion object {
        private fun loadFromCache(env: EngineApi, ids: IntCollection): Result {
            val storage = env.storage
            // Users synced at or before this moment count as expired
            val expireSyncTime = ServerTimeDiff.getLocalTime() - env.imConfig.userInfoCacheLifetime
            val usersCache = storage.usersDelegate.getUsers(ids)
            val missed = IntArraySet()
            val expired = IntArraySet()
            ids.forEach(object : IntCollection.IntVisitor {
                override fun accept(id: Int) {
                    val user = usersCache[id]
                    // Each id lands in at most one set: missed when absent, expired when stored
                    // but stale.
                    if (user == null) {
                        missed.add(id)
                    } else if (user.syncTime <= expireSyncTime) {
                        expired.add(id)
                    }
                }
            })
            val result = EntityIntMap(usersCache, missed, expired)
            val changes = EntityIntMap<User>(0)
            return Result(result, changes)
        }

        private fun loadFromNetwork(env: EngineApi, ids: IntCollection, awaitNetwork: Boolean): Result {
            if (ids.isEmpty) {
                // With no ids to request this returns empty maps, so an ACTUAL read with every
                // user cached and fresh sends no request.
                return Result()
            }

            val lang = env.imConfig.languageCode
            val command = UsersGetCommand(ids, lang, awaitNetwork)
            val users = command.execute(env.apiConfig)
            // The sync time is taken after the response, and UserMerge receives it with the
            // fetched users.
            val syncTime = ServerTimeDiff.getLocalTime()
            UserMerge(users, syncTime).map(env)
            val missed = IntArraySet()
            val expired = IntArraySet()
            // The expired set stays empty here; missed holds requested ids that the response
            // lacks.
            ids.forEach(object : IntCollection.IntVisitor {
                override fun accept(id: Int) {
                    if (!SparseArrayExtensions.contains(users, id)) {
                        missed.add(id)
                    }
                }
            })
            val result = EntityIntMap(users, missed, expired)
            // Every user returned by the server is also reported as a change.
            return Result(result, result.copy())
        }
    }
}
