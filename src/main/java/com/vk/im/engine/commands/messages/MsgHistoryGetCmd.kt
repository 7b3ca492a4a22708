/*
 * Loads a page of message history from the source named in args. CACHE reads local storage and
 * NETWORK fetches from the server. ACTUAL reads the cache first and goes to the network only when
 * the cached page falls short. A network load stores what it fetched and then re-reads the cache,
 * so every path returns data as read from storage. Equality and hashing depend only on args.
 */
package com.vk.im.engine.commands.messages

import com.vk.im.api.exceptions.VKApiException
import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.models.Direction
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.messages.MsgHistory
import java.io.IOException

class MsgHistoryGetCmd(
    private val args: MsgHistoryGetArgs
) : BaseCommand<MsgHistory>() {

    override fun toString(): String {
        return "MsgHistoryGetCmd(args=$args)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MsgHistoryGetCmd) return false

        if (args != other.args) return false

        return true
    }

    override fun hashCode(): Int {
        return args.hashCode()
    }

    @Throws(VKApiException::class, IOException::class, InterruptedException::class)
    override fun execute(env: EngineApi): MsgHistory {
        return when (args.source) {
            Source.CACHE -> // From cache
                loadFromCache(env)

            Source.NETWORK -> // From network
                loadFromNetwork(env)

            Source.ACTUAL -> {
                // Only the vk id modes also require the anchor message itself to be present in the
                // cached page.
                val needSearchById = args.mode == MsgHistoryGetMode.SINCE_VK_ID || args.mode == MsgHistoryGetMode.AROUND_VK_ID

                // Try to get from cache
                val cachedHistory = loadFromCache(env)

                // Check if cache is ok
                val count = cachedHistory.size()
                // The cache counts as short when it holds fewer than limit messages and still
                // reports more history in the requested direction. For example, with limit 20 and
                // 5 cached messages, BEFORE with hasHistoryBefore true goes to the network. The
                // same 5 messages with no earlier history are returned as is.
                val limitedAndHasMore = when (args.direction) {
                    Direction.BEFORE -> count < args.limit && cachedHistory.hasHistoryBefore
                    Direction.AFTER -> count < args.limit && cachedHistory.hasHistoryAfter
                }
                if (limitedAndHasMore || cachedHistory.isEmpty) {
                    // Cache is not sufficient: load from network
                    loadFromNetwork(env)
                } else if (needSearchById && cachedHistory.list.none { it.vkId == args.vkId }) {
                    // Requested message is missing in cache: load from network
                    loadFromNetwork(env)
                } else {
                    cachedHistory
                }
            }
        }
    }

    @Throws(VKApiException::class, IOException::class, InterruptedException::class)
    private fun loadFromNetwork(env: EngineApi): MsgHistory {
        val loaded = MessagesHistoryLoader.load(env, args)
        MessagesHistoryLoader.storeHistory(env, loaded)
        return loadFromCache(env)
    }

    private fun loadFromCache(env: EngineApi): MsgHistory {
        return MsgHistoryLoader.loadMessages(env, args)
    }
}
