/*
 * Shows news search results inside the discover search screen, building on BaseNewsSearchFragment.
 * onViewCreated hides the inherited toolbar, app bar and shadow, then restyles the empty and
 * progress views to match the search lists. onResult reacts to a changed query by clearing loaded
 * data, rendering trends and loading again. Trend taps and the start of a search go out over the
 * event bus as query and keyboard-hide events. After each load, a non-blank suggested query from a
 * NewsfeedSearch.List result is shown through a SuggestionHolder in the empty message; otherwise
 * the empty message shows the fixed empty-list string.
 */
package com.vk.search.fragment

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.core.util.Screen
import com.vk.extensions.findViewByIdNoClick
import com.vk.rxbinding.EventBus
import com.vk.search.SearchCallback
import com.vk.search.holder.SuggestionHolder
import com.vk.search.view.SearchRecyclerPaginatedView
import com.vk.stats.StatsSectionNames
import sova.x.NewsEntry
import sova.x.R
import sova.x.VKApplication
import sova.x.api.newsfeed.NewsfeedSearch
import sova.x.fragments.BaseNewsSearchFragment
import sova.x.ui.ItemDividerDecoration

class NewsSearchFragment : BaseNewsSearchFragment(), SearchCallback {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setRefreshEnabled(true)
        arguments?.let { query = it.getString("query") }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        renderTrends()
        getToolbar()?.visibility = View.GONE
        view?.findViewById<View>(R.id.app_bar_layout)?.visibility = View.GONE
        view?.findViewById<View>(R.id.shadow)?.visibility = View.GONE
        // Gives the empty and progress views the same layout params as the views in the other
        // search lists.
        emptyView?.layoutParams = SearchRecyclerPaginatedView.createLayoutParams()
        progressView?.layoutParams = SearchRecyclerPaginatedView.createLayoutParams()
        (emptyView.findViewByIdNoClick(R.id.empty_text) as TextView?)?.let {
            it.setTextColor(0xFF71757A.toInt())
            it.textSize = 14f
            ((it.layoutParams) as? ViewGroup.MarginLayoutParams)?.setMargins(0, 0, 0, 0)
            // The text's margins are zeroed just above, and 16dp side padding provides the
            // horizontal inset instead.
            it.setPadding(Screen.dp(16),0,Screen.dp(16),0)
        }

        emptyView?.setPadding(Screen.dp(16), 0, Screen.dp(16), 0)
        progressView?.setPadding(0, 0, 0, 0)
    }

    override fun createListConfig(): ItemDividerDecoration {
        return super.createListConfig().apply {
            hideBackground(0)
        }
    }

    override fun onStartSearch() {
        super.onStartSearch()
        EventBus.instance.post(DiscoverSearchFragment.KeyboardHideEvent())
    }

    override fun onResult(searchQuery: String?) {
        // TextUtils.equals treats two nulls as equal, so repeating an absent query triggers
        // nothing.
        if (!TextUtils.equals(query, searchQuery)) {
            query = searchQuery
            // Old entries are cleared before loadData, so results for the previous query are not
            // mixed with the new ones.
            data.clear()
            renderTrends()
            loadData()
        }
    }

    override fun onTrendClick(trendText: String?) {
        trendText?.let {
            // Tapping a trend sets the search query through the event bus and does not load here
            // directly. The new query comes back through onResult.
            EventBus.instance.post(DiscoverSearchFragment.SetQueryEvent(it))
        }
    }

    override fun getRef(): String {
        return StatsSectionNames.searchNews
    }

    override fun getSectionName(): String {
        return StatsSectionNames.searchNews
    }

    override fun onCleared() {
        list?.scrollToPosition(0)
    }

    override fun onItemsLoaded(items: List<NewsEntry>?, refresh: Boolean) {
        super.onItemsLoaded(items, refresh)
        if (items != null && items is NewsfeedSearch.List) {
            val suggetedQuery = items.suggestedQuery
            if (suggetedQuery != null && !suggetedQuery.isBlank()) {
                val context = VKApplication.appContext
                // Calls super directly because this class's showEmptyMessage override discards its
                // argument and would replace the suggestion.
                super.showEmptyMessage(SuggestionHolder.build(context, SpannableStringBuilder(), items.suggestedQuery))
                return
            }
        }
        // The argument is ignored by the override below, which shows the
        // discover_search_empty_list string.
        showEmptyMessage("")
    }

    override fun showEmptyMessage(msg: CharSequence?) {
        super.showEmptyMessage(getString(R.string.discover_search_empty_list))
    }

    companion object
}
