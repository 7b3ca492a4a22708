/*
 * Fetches emails by id according to a Source: from local storage, from the network, or from
 * storage with gaps filled by the network. Fetched emails are written to storage through
 * EmailMerge. When anything was fetched, the result is also posted to the cache dispatcher under
 * the given owner or this command.
 */
package com.vk.im.engine.commands.emails

import com.vk.core.extensions.contains
import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.internal.api_commands.users2.UsersGetApiCmd
import com.vk.im.engine.internal.merge.emails.EmailMerge
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.emails.Email
import com.vk.im.engine.utils.collection.IntArraySet
import com.vk.im.engine.utils.collection.IntCollection

class EmailsGetByIdCmd(
        private val ids: IntCollection,
        private val source: Source,
        private val awaitNetwork: Boolean = false,
        private val owner: Any? = null
) : BaseCommand<EntityIntMap<Email>>() {

    override fun execute(engine: EngineApi): EntityIntMap<Email> {
        // Empty input returns an empty map without touching storage or network, and posts nothing.
        if (ids.isEmpty) {
            return EntityIntMap(0)
        }

        val result = when (source) {
            Source.CACHE -> loadFromCache(engine, ids)
            Source.ACTUAL -> {
                // Only missing or expired entries are requested from the network
                val cachedResult = loadFromCache(engine, ids)
                // When nothing is missing, loadFromNetwork returns an empty Result, so a fully
                // cached request makes no API call.
                val networkResult = loadFromNetwork(engine, cachedResult.emails.collectMissedExpired(), awaitNetwork)
                // Network entries are merged into the cached map so the returned map covers both,
                // while only the network entries are reported as changes.
                cachedResult.emails.mergeFrom(networkResult.emails)
                Result(cachedResult.emails, networkResult.changes)
            }
            Source.NETWORK -> loadFromNetwork(engine, ids, awaitNetwork)
        }

        if (result.changes.isNotEmpty) {
            // The caller-given owner is used when set; otherwise this command is the owner.
            engine.cacheDispatcher.postEmails(owner ?: this, result.changes)
        }

        return result.emails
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
        if (javaClass != other?.javaClass) return false

        other as EmailsGetByIdCmd

        if (ids != other.ids) return false
        if (source != other.source) return false
        if (awaitNetwork != other.awaitNetwork) return false

        return true
    }

    override fun toString(): String {
        return "EmailsGetByIdCmd(ids=$ids, source=$source, awaitNetwork=$awaitNetwork)"
    }

    private data class Result(
            val emails: EntityIntMap<Email> = EntityIntMap(0),
            val changes: EntityIntMap<Email> = EntityIntMap(0)
    )

    companion object {
        private fun loadFromCache(engine: EngineApi, ids: IntCollection): Result {
            val localEmails = engine.storage.emailsDelegate.getById(ids)

            val missed = IntArraySet()
            val expired = IntArraySet()
            // Ids absent from storage become missed; expired stays empty because, unlike groups,
            // emails get no lifetime check here.
            ids.forEach { if (localEmails.get(it) == null) missed.add(it) }

            // Cache reads report no changes, so a CACHE request never posts to the dispatcher.
            return Result(EntityIntMap(localEmails, missed, expired), EntityIntMap())
        }

        private fun loadFromNetwork(
                engine: EngineApi,
                ids: IntCollection,
                awaitNetwork: Boolean
        ): Result {
            if (ids.isEmpty) {
                return Result()
            }

            val emails = UsersGetApiCmd(ids, awaitNetwork).execute(engine.apiConfig)

            // Fetched emails are stored before the result is built, so later cache reads see them.
            EmailMerge(emails).map(engine)

            val missed = IntArraySet()
            val expired = IntArraySet()
            // Ids the server did not return are marked missed.
            ids.forEach { if (!emails.contains(it)) missed.add(it) }

            val changes = EntityIntMap(emails, missed, expired)
            // Everything fetched counts as a change, passed on as changes.copy() rather than as
            // the same object.
            return Result(changes, changes.copy())
        }
    }
}
