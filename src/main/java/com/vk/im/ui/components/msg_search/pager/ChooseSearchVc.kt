/*
 * Pager controller for picking one dialog or profile. It shows exactly one page with a divider on
 * its list. Each search copies only the peer part of the state into the first tab, then shows
 * either the list or the empty view.
 */
package com.vk.im.ui.components.msg_search.pager

import android.view.LayoutInflater

import com.vk.im.ui.components.dialogs_list.adapter.DividerDecoration
import com.vk.im.ui.components.msg_search.SearchState

/**
 * Special case of [MsgSearchPagerAdapter].
 * In this case PAGER is designed for selection of one dialog or profile
 */
class ChooseSearchVc(
        pages: List<SearchTab>,
        callbacks: SearchCallbacks,
        inflater: LayoutInflater) : MsgSearchPagerAdapter(pages, callbacks, inflater) {

    override fun getCount() = 1

    override fun bindHolder(position: Int, holder: ListStateViews) {
        holder.recyclerView.addItemDecoration(DividerDecoration())
    }

    override fun applySearch(state: SearchState) {
        val adapterTab = pages.first()
        // Requires at least one holder to exist, because first() throws NoSuchElementException on
        // an empty list.
        val holder = holders.first()
        adapterTab.tabState.state = state.copyPeersOnly()
        adapterTab.query = state.query
        if (adapterTab.hasResults()) {
            holder.showRecycler()
        } else {
            holder.showEmpty()
        }
    }
}
