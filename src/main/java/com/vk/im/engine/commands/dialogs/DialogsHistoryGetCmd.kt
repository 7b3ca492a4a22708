/*
 * Fetches one page of the dialog list from the local cache, from the network, or from whichever of
 * the two the cache state calls for. The nested Builder collects the parameters, and the command
 * copies them when it is constructed. execute dispatches on source. The network path refreshes
 * storage and then rereads the cache, so every result is built by DialogsHistoryCacheCmd.
 */
package com.vk.im.engine.commands.dialogs

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.DialogsHistory
import com.vk.im.engine.utils.collection.emptyIntSet

class DialogsHistoryGetCmd(builder: Builder) : BaseCommand<DialogsHistory>() {

    private val since: Peer = builder.getSince()
    private val limit: Int = builder.getLimit()
    private val source: Source = builder.getSource()
    private val awaitNetwork: Boolean = builder.getAwaitNetwork()
    private val payload: Any? = builder.getPayload()

    /**
     * Rejects a zero or negative limit when the command is constructed. The fields above are
     * already copied by then, and the default Builder limit of 20 passes.
     */
    init {
        if (builder.getLimit() <= 0) {
            throw IllegalArgumentException("Illegal limit value: ${builder.getLimit()}")
        }
    }

    override fun execute(env: EngineApi): DialogsHistory {
        return when (source) {
            Source.CACHE -> loadCache(env)
            Source.NETWORK -> loadNetwork(env)
            Source.ACTUAL -> {
                // Загружаем кеш
                val cacheHistory = loadCache(env)
                // Если кеш неактуален и является частичным (загружен не всю ленту) - то загружаем из сети
                val isPartialFetch = cacheHistory.canLoadHistoryBefore() || cacheHistory.canLoadHistoryAfter()
                // Because && binds tighter than ||, this reads as (some entries expired AND the
                // page is partial) OR the page is empty. A cache with expired entries but no more
                // history on either side is returned as it is, while an empty cache always goes to
                // the network.
                if (!cacheHistory.expired.isEmpty && isPartialFetch || cacheHistory.isEmpty()) {
                    loadNetwork(env)
                } else {
                    cacheHistory
                }
            }
        }
    }

    private fun loadCache(env: EngineApi): DialogsHistory {
        return env.executeBlocking(this, DialogsHistoryCacheCmd(since, limit))
    }

    /**
     * The return value of the refresh command is dropped, and no peer ids are passed to it. The
     * caller only ever receives what the cache holds after the refresh.
     */
    private fun loadNetwork(env: EngineApi): DialogsHistory {
        // Обновляем историю
        env.executeBlocking(this, DialogsHistoryRefreshCmd(since, limit, emptyIntSet(), payload))
        // Затем повторно читаем историю из кеша
        return loadCache(env)
    }

    override fun toString(): String {
        return "DialogsHistoryGetCmd(since=$since, limit=$limit, source=$source, awaitNetwork=$awaitNetwork)"
    }

    /**
     * Equality and hashCode use since, limit, source and awaitNetwork but not payload, so two
     * commands that differ only in payload compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DialogsHistoryGetCmd

        if (since != other.since) return false
        if (limit != other.limit) return false
        if (source != other.source) return false
        if (awaitNetwork != other.awaitNetwork) return false

        return true
    }

    override fun hashCode(): Int {
        var result = since.hashCode()
        result = 31 * result + limit
        result = 31 * result + source.hashCode()
        result = 31 * result + awaitNetwork.hashCode()
        return result
    }

    class Builder {

        /**
         * Defaults are an empty peer, a page of 20, cache-only source, no waiting and no payload.
         */
        private var since = Peer.empty()
        private var limit = 20
        private var source: Source = Source.CACHE
        private var awaitNetwork = false
        private var payload: Any? = null

        fun getSince(): Peer = since

        fun getLimit(): Int = limit

        fun getSource(): Source = source

        fun getAwaitNetwork(): Boolean = awaitNetwork

        fun getPayload(): Any? = payload

        fun setSince(since: Peer): Builder {
            this.since = since
            return this
        }

        fun setLimit(limit: Int): Builder {
            this.limit = limit
            return this
        }

        fun setSource(source: Source): Builder {
            this.source = source
            return this
        }

        fun setAwaitNetwork(awaitNetwork: Boolean): Builder {
            this.awaitNetwork = awaitNetwork
            return this
        }

        fun setPayload(payload: Any?): Builder {
            this.payload = payload
            return this
        }

    }

}
