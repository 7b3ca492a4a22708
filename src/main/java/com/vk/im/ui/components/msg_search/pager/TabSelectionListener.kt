/*
 * Keeps tab switches in the search pager in step with the current query. Selecting or reselecting
 * a tab either runs a new search for that tab or shows its stored results, its empty state, or
 * nothing, and then restarts the text watcher.
 */
package com.vk.im.ui.components.msg_search.pager

import android.support.design.widget.TabLayout

internal class TabSelectionListener(private val controller: MsgSearchVc) : TabLayout.OnTabSelectedListener {

    override fun onTabReselected(tab: TabLayout.Tab) {
        onTabSelected(tab)
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
        // Stops any fling still running on the page being left.
        controller.pagerAdapter.getHolder(tab.position).recyclerView.stopScroll()
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        val page = controller.pagerAdapter.getPage(tab.position)
        val holder = controller.pagerAdapter.getHolder(tab.position)

        val query = controller.searchView.query.trim()
        // A query that differs from the one this tab last held starts a fresh search flagged as a
        // tab click. Otherwise the stored outcome is shown.
        if (page.query != query) {
            controller.search(query, page.mode, true)
        } else {
            if (page.hasResults()) {
                holder.showRecycler()
            } else if (query.isEmpty()) {
                holder.hideAll()
            } else if (!page.hasResults()) {
                holder.showEmpty()
            }
        }
        controller.callback.onSearchModeChanged(page.mode)
        // Restarts the text watcher, using this tab's limit as the debounce delay in milliseconds.
        controller.scheduleSearch(page.limit)
    }
}
