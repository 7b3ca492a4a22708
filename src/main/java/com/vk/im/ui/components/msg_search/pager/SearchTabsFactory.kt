/*
 * Builds the pager controller for a selection mode. OPEN gets a dialogs tab and a messages tab,
 * and CHOOSE gets one dialogs tab. Tab lists are created on first use and then cached, so repeated
 * calls for the same mode reuse the same tabs and adapters. Every adapter starts from one shared
 * searchParams in ALL mode.
 */
package com.vk.im.ui.components.msg_search.pager

import android.content.Context
import android.view.LayoutInflater

import com.vk.im.engine.models.SearchMode
import com.vk.im.ui.ResourceIds
import com.vk.im.ui.components.dialogs_list.SelectionMode
import com.vk.im.ui.components.msg_search.SearchState

class SearchTabsFactory(
        private val context: Context,
        private val presenter: SearchCallbacks,
        private val inflater: LayoutInflater) {

    private val searchParams = SearchState(mode = SearchMode.ALL)

    /**
     * Tab limits: 0x20 is 32 for the peers tab, and 0x2BC is 700 for the messages tab.
     */
    private val peersLimit = 0x20.toLong()
    private val messagesLimit = 0x2BC.toLong()

    private val twoTabsData: List<SearchTab> by lazy {
        listOf(SearchTab(context.getString(ResourceIds.StringRes2.vkim_search_tab_title_dialogs),
                presenter::canLoadMorePeers,
                SearchMode.PEERS,
                peersLimit,
                SearchAdapter(searchParams, inflater)),
                SearchTab(context.getString(ResourceIds.StringRes2.vkim_search_tab_title_messages),
                        presenter::canLoadMoreMessages,
                        SearchMode.MESSAGES,
                        messagesLimit,
                        SearchAdapter(searchParams, inflater)))
    }

    private val singleTabData: List<SearchTab> by lazy {
        listOf(SearchTab(context.getString(ResourceIds.StringRes2.vkim_search_tab_title_dialogs),
                presenter::canLoadMorePeers,
                SearchMode.PEERS,
                peersLimit,
                SearchAdapter(searchParams, inflater)))
    }

    fun createViewController(mode: SelectionMode): MsgSearchPagerAdapter {
        return when (mode) {
            SelectionMode.OPEN -> OpenSearchVc(twoTabsData, presenter, inflater)
            // CHOOSE and OPEN build separate tab lists, so their adapters do not share state with
            // each other.
            SelectionMode.CHOOSE -> ChooseSearchVc(singleTabData, presenter, inflater)
        }
    }
}
