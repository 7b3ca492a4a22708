/*
 * Loads dialogs by id and reports which ids were not found. Every path ends in toMap, which turns
 * stored entries into Dialog objects and puts each requested id without an entry into the missed
 * set. The network path first merges the response's users, groups, emails and dialogs into storage
 * and maps the merged entries. It then posts the result to the cache dispatcher.
 */
package com.vk.im.engine.commands.dialogs

import android.util.SparseArray
import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.internal.api_commands.messages.GetConversationsByIdCmd
import com.vk.im.engine.internal.merge.dialogs.DialogsMerge
import com.vk.im.engine.internal.merge.emails.EmailMerge
import com.vk.im.engine.internal.merge.groups.GroupMerge
import com.vk.im.engine.internal.merge.users.UserMerge
import com.vk.im.engine.internal.storage.dialogmodel.DialogEntry
import com.vk.im.engine.internal.storage.dialogmodel.toDialog
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.utils.collection.IntArraySet
import com.vk.im.engine.utils.collection.IntCollection
import com.vk.core.network.ServerTimeDiff

/**
 * Loads dialogs by id from the local storage, the network (stored on arrival), or the storage
 * with the missing ones from the network, as [params] says.
 */
class GetDialogCmd(private val params: DialogsLoadParams) : BaseCommand<EntityIntMap<Dialog>>() {

    constructor(dialogId: Int, source: Source) : this(DialogsLoadParams(dialogId, source))

    override fun execute(env: EngineApi): EntityIntMap<Dialog> {
        val ids = params.dialogIds
        // An empty id set returns an empty map without touching storage or the network.
        if (ids.isEmpty) return EntityIntMap(0)
        return when (params.source) {
            Source.CACHE -> loadFromCache(env, ids)
            // ACTUAL asks the network only for the ids storage lacks; e.g. ids 1, 2 and 3 with
            // only 2 stored request 1 and 3 and merge that result into the cached map.
            Source.ACTUAL -> {
                val cached = loadFromCache(env, ids)
                if (cached.hasMissed()) {
                    cached.mergeFrom(loadFromNetwork(env, cached.missed))
                }
                cached
            }
            Source.NETWORK -> loadFromNetwork(env, ids)
        }
    }

    private fun loadFromCache(env: EngineApi, ids: IntCollection): EntityIntMap<Dialog> {
        val entries = env.storage.dialogsDelegate.entryDelegate.getByIds(ids)
        return toMap(ids, entries)
    }

    private fun loadFromNetwork(env: EngineApi, ids: IntCollection): EntityIntMap<Dialog> {
        val response = GetConversationsByIdCmd(ids, params.awaitNetwork).execute(env.apiConfig)
        // Local time is taken once after the response and stamps both the merged users and the
        // merged groups.
        val syncTime = ServerTimeDiff.getLocalTime()
        response.info?.let {
            UserMerge(it.users, syncTime).map(env)
            GroupMerge(it.groups, syncTime).map(env)
            EmailMerge(it.emails).map(env)
        }
        val entries = SparseArray<DialogEntry>()
        response.dialogs?.let { dialogs -> DialogsMerge(dialogs).map(env).forEach { entries.put(it.id, it) } }
        val result = toMap(ids, entries)
        // The caller's payload is the tag when given; otherwise this command is.
        env.cacheDispatcher.postDialogs(params.payload ?: this, result)
        return result
    }

    /**
     * The result holds only ids that have an entry, and the third set passed is always empty.
     */
    private fun toMap(ids: IntCollection, entries: SparseArray<DialogEntry>): EntityIntMap<Dialog> {
        val dialogs = SparseArray<Dialog>(entries.size())
        val missed = IntArraySet()
        ids.forEach(object : IntCollection.IntVisitor {
            override fun accept(id: Int) {
                val entry = entries.get(id)
                if (entry == null) missed.add(id) else dialogs.put(id, entry.toDialog())
            }
        })
        return EntityIntMap(dialogs, missed, IntArraySet())
    }
}
