/*
 * Configuration and live data for one pager page: its title, load-more check, mode, limit, the
 * adapter holding its search state, and its current query.
 */
package com.vk.im.ui.components.msg_search.pager

import com.vk.im.engine.models.SearchMode

class SearchTab private constructor(val title: String,
                            internal val canLoadMore: () -> Boolean,
                            val mode: SearchMode,
                            val limit: Long,
                            val tabState: SearchAdapter,
                            var query: String) {

    /**
     * Public constructor; the query always starts empty.
     */
    constructor(
                            title: String,
                            canLoadMore: () -> Boolean,
                            mode: SearchMode,
                            limit: Long,
                            tabState: SearchAdapter) : this(title, canLoadMore, mode, limit, tabState, "")


    /**
     * Checks only the lists its mode covers. For ALL, either list being non-empty is enough, so
     * zero dialogs and three messages returns true.
     */
    fun hasResults(): Boolean {
        val state = tabState.state
        return when (mode) {
            SearchMode.PEERS -> state.dialogs.isNotEmpty()
            SearchMode.MESSAGES -> state.msgs.isNotEmpty()
            SearchMode.ALL -> state.msgs.isNotEmpty() || state.dialogs.isNotEmpty()
        }
    }
}
