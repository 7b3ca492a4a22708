/*
 * Runs a dialogs-history load and then a members-info load for every peer the history refers to,
 * and returns both together as DialogsHistoryExt. The command is configured once through Builder.
 * The constructor checks the limit and derives the source used for the members request. execute
 * runs both sub-commands blocking, in that order, because the member ids are collected from the
 * history result.
 */
package com.vk.im.engine.commands.dialogs

import com.vk.core.extensions.values
import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.commands.etc.MembersInfoGetArgs
import com.vk.im.engine.commands.etc.MembersInfoGetCmd
import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.PeerIds
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.DialogsHistory
import com.vk.im.engine.models.dialogs.DialogsHistoryExt
import com.vk.im.engine.utils.peers.DialogPeers
import com.vk.im.engine.utils.peers.MessagePeers

/**
 * Loads [DialogsHistory] and requests information about the peers of its dialogs and of its latest messages.
 */
class DialogsHistoryExtGetCmd private constructor(builder: Builder) : BaseCommand<DialogsHistoryExt>() {
    private val since: Peer
    private val limit: Int
    private val source: Source
    /**
     * Source for the members request: NETWORK becomes ACTUAL, and any other source is kept as is.
     */
    private val actualSource: Source
    private val awaitNetwork: Boolean
    /**
     * Opaque value forwarded as the payload to both sub-commands; it takes no part in equals,
     * hashCode or toString.
     */
    private val extraData: Any?

    override fun toString(): String {
        return "DialogsHistoryExtGetCmd(since=$since, limit=$limit, source=$source, awaitNetwork=$awaitNetwork)"
    }

    /**
     * Two commands are equal when since, limit, source and awaitNetwork match. actualSource
     * follows from source, so it needs no separate check.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) {
            return true
        }
        if (o !is DialogsHistoryExtGetCmd) {
            return false
        }
        if (since != o.since) {
            return false
        }
        if (limit != o.limit) {
            return false
        }
        if (source !== o.source) {
            return false
        }
        return awaitNetwork == o.awaitNetwork
    }

    override fun hashCode(): Int {
        // Uses the same four fields as equals, so equal commands hash alike.
        var result = since.hashCode()
        result = 31 * result + limit
        result = 31 * result + source.hashCode()
        result = 31 * result + awaitNetwork.hashCode()
        return result
    }

    init {
        // A zero or negative limit throws IllegalArgumentException before any field is set.
        require(builder.limit > 0) { "Illegal limit value: " + builder.limit }
        since = builder.since
        limit = builder.limit
        source = builder.source
        actualSource = if (source === Source.NETWORK) Source.ACTUAL else source
        awaitNetwork = builder.awaitNetwork
        extraData = builder.extraData
    }

    override fun execute(env: EngineApi): DialogsHistoryExt {
        val historyParams = DialogsHistoryGetCmd.Builder()
                .setSince(since)
                .setLimit(limit)
                .setSource(source)
                .setAwaitNetwork(awaitNetwork)
                .setPayload(extraData)
        val history = env.executeBlocking(this, DialogsHistoryGetCmd(historyParams)) as DialogsHistory
        // Ids come from both the dialogs and their latest messages, so the peers of those messages
        // also get profile info.
        val membersIds = PeerIds()
        membersIds.addAll(DialogPeers.collectPeerIds(history.list))
        membersIds.addAll(MessagePeers.collectPeerIds(history.latestMsg.values()))

        // Members are requested with actualSource, so a history request from NETWORK asks for
        // members from ACTUAL instead.
        val membersParams = MembersInfoGetArgs.Builder()
                .mergeIds(membersIds)
                .setSource(actualSource)
                .setAwaitNetwork(awaitNetwork)
                .setPayload(extraData)
                .build()

        val members = env.executeBlocking(this, MembersInfoGetCmd(membersParams)) as ProfilesInfo
        return DialogsHistoryExt(history, members)
    }

    /**
     * Defaults are the start peer, a limit of 20, the CACHE source, no network wait and no extra
     * data. Setters return the builder for chaining. The limit is checked only when build runs the
     * constructor.
     */
    class Builder {
        var since: Peer = Peer.start()
            private set
        var limit = 20
            private set
        var source: Source = Source.CACHE
            private set
        var awaitNetwork = false
            private set
        var extraData: Any? = null
            private set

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

        fun setExtraData(extraData: Any?): Builder {
            this.extraData = extraData
            return this
        }

        fun build(): DialogsHistoryExtGetCmd {
            return DialogsHistoryExtGetCmd(this)
        }
    }
}
