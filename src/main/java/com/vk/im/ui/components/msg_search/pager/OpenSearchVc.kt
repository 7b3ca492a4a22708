/*
 * Pager controller for opening a dialog or profile, with peers at page 0 and messages at page 1.
 * Each search hands a tab only the part of the state that the search includes. Afterwards, each
 * page shows its list or its empty view based on that tab's current results.
 */
package com.vk.im.ui.components.msg_search.pager

import android.view.LayoutInflater

import com.vk.im.ui.components.dialogs_list.adapter.DividerDecoration
import com.vk.im.ui.components.msg_search.SearchState

/**
 * Special case of [MsgSearchPagerAdapter].
 * In this case PAGER is designed for opening dialog or profile
 */
class OpenSearchVc(
        tabs: List<SearchTab>,
        callbacks: SearchCallbacks,
        inflater: LayoutInflater) : MsgSearchPagerAdapter(tabs, callbacks, inflater) {

    companion object {
        private const val PEERS_INDEX = 0
        private const val MESSAGES_INDEX = 1
    }

    override fun bindHolder(position: Int, holder: ListStateViews) {
        if (position == PEERS_INDEX) {
            holder.recyclerView.addItemDecoration(DividerDecoration())
        }
    }

    override fun applySearch(state: SearchState) {
        // Does nothing until the page holders have been created.
        if (holders.isEmpty()) {
            return
        }

        // If the state has no peer part, the peers tab keeps its earlier state and query, and the
        // check below uses those earlier results.
        if (state.includesPeers()) {
            val peerState = state.copyPeersOnly()
            pages[PEERS_INDEX].tabState.state = peerState
            pages[PEERS_INDEX].query = state.query
        }

        if (state.includesMessages()) {
            val peerState = state.copyMessagesOnly()
            pages[MESSAGES_INDEX].tabState.state = peerState
            pages[MESSAGES_INDEX].query = state.query
        }

        when {
            pages[PEERS_INDEX].hasResults() -> getHolder(PEERS_INDEX).showRecycler()
            else -> getHolder(PEERS_INDEX).showEmpty()
        }

        when {
            pages[MESSAGES_INDEX].hasResults() -> getHolder(MESSAGES_INDEX).showRecycler()
            else -> getHolder(MESSAGES_INDEX).showEmpty()
        }
    }
}
