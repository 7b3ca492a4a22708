/*
 * Wraps MsgSearchExtCmd as an engine command that turns its raw response into a SearchState ready
 * for the search view. The public constructor fixes count at 20, leaves peerId and limit null and
 * sets cacheOnly to true, while withSource copies a command under a different source. The
 * component uses withSource to run cache and network variants of the same request. Equality and
 * hashing depend only on the inner command, so two wrappers built from the same parameters compare
 * equal.
 */
package com.vk.im.ui.components.msg_search

import com.vk.core.extensions.collectKeys
import com.vk.core.extensions.toSparseArray
import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.commands.messages.MsgSearchExtCmd
import com.vk.im.engine.models.SearchMode
import com.vk.im.engine.models.Source
import com.vk.im.engine.utils.QueryTokenizer
import com.vk.im.ui.components.dialogs_list.formatters.MessageFormatter

class MsgSearchLoadCmd private constructor(
    private val query: String,
    val mode: SearchMode,
    source: Source,
    private val count: Int,
    private val offset: Int,
    private val peerId: Long?,
    private val limit: Int?,
    private val cacheOnly: Boolean
) : BaseCommand<SearchState>() {

    constructor(
        query: String,
        mode: SearchMode,
        source: Source,
        offset: Int
    ) : this(
        query = query,
        mode = mode,
        source = source,
        count = 20,
        offset = offset,
        peerId = null,
        limit = null,
        cacheOnly = true
    )

    var source: Source = source
        private set

    /**
     * Built once from the constructor arguments, so it carries the whole identity of the wrapper.
     */
    private val cmd = MsgSearchExtCmd(
            query,
            source,
            mode,
            count,
            offset,
            peerId,
            limit,
            cacheOnly
    )

    override fun toString(): String {
        return "MsgSearchLoadCmd[$cmd]"
    }

    override fun equals(other: Any?): Boolean {
        // A non-matching type gives null here, and comparing the non-null cmd with null returns
        // false.
        val b = other as? MsgSearchLoadCmd
        return cmd == b?.cmd
    }

    override fun hashCode(): Int {
        // Derived from cmd alone so it stays consistent with equals.
        return 31 + cmd.hashCode()
    }

    override fun execute(environment: EngineApi): SearchState {
        val response = environment.executeBlocking(this, cmd) as MsgSearchExtCmd.Result

        val state = SearchState()

        val tokens = QueryTokenizer.tokenizeQuery(query).all
        val usersById = response.members.users
        // Snippets are formatted with the current member's id, the response users and the query
        // tokens, and are keyed by message vkId.
        val snippets = MessageFormatter.format(response.msgs, { it.vkId }, environment.member.id, usersById, tokens)

        state.query = query
        state.mode = mode
        state.member = environment.member
        state.isFullResultForMsgs = response.fullResultForMsgs
        state.isFullResultForPeers = response.fullResultForPeers
        state.source = source

        // Collects the peer ids and pairs them with response.dialogs into a sparse array keyed by
        // id.
        val dialogsById = response.peers.collectKeys { it.id }
                .toSparseArray(response.dialogs)

        state.addAll(
                response.peers,
                response.members,
                dialogsById,
                response.msgs,
                snippets
        )

        return state
    }

    companion object {

        /**
         * Copies every field but the source; count is set to 20, which every instance already
         * uses.
         */
        fun withSource(
            base: MsgSearchLoadCmd,
            source: Source
        ): MsgSearchLoadCmd {
            return MsgSearchLoadCmd(
                    query = base.query,
                    mode= base.mode,
                    source = source,
                    count = 20,
                    offset = base.offset,
                    peerId = base.peerId,
                    limit = base.limit,
                    cacheOnly = base.cacheOnly
            )
        }
    }
}
