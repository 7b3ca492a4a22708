/*
 * Contract the pager code calls back into. It receives mode changes, clicks, queries and load-more
 * requests, and it answers whether more peers or messages can load and whether search is active.
 */
package com.vk.im.ui.components.msg_search.pager

import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.SearchMode
import com.vk.im.engine.models.dialogs.Dialog

interface SearchCallbacks {
    fun onSearchModeChanged(mode: SearchMode)
    fun onItemClick(item: Any, mode: SearchMode, position: Int)
    fun onDialogClick(dialog: Dialog, position: Int, flags: Int)
    fun onDialogMessageClick(dialog: Dialog, profiles: Profiles, position: Int)
    fun onHideReason(reason: HideReason)
    fun onSearchQuery(query: CharSequence, mode: SearchMode)
    fun onSearchQueryWithFlag(
        query: CharSequence,
        mode: SearchMode,
        isFromReload: Boolean
    )

    fun onLoadMore()
    fun canLoadMorePeers(): Boolean
    fun canLoadMoreMessages(): Boolean
    fun isSearchActive(): Boolean
}
