/*
 * Runs the combined search screen. A Paginator pulls pages of SearchAll results through
 * loadFirstPage and loadNext and hands them to onNewData, which fills the adapter. While the query
 * is empty, the adapter also holds a block of recently opened profiles. ProfileEvent messages from
 * the EventBus and callbacks from profile holders feed that block, and a header above it offers a
 * clear action that drops the block and asks the server to clear the recents. The latest page
 * subscription is kept so reload can cancel it before fetching again.
 */
package com.vk.search.fragment

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.vk.common.base.Measurable
import com.vk.common.widget.HeaderHolder
import com.vk.dto.discover.tiles.UserListItem
import com.vk.api.search.ClearSearchRecents
import com.vk.api.search.SearchAll
import com.vk.lists.DelegatingAdapter
import com.vk.lists.Paginator
import com.vk.lists.RecyclerPaginatedView
import com.vk.rxbinding.EventBus
import com.vk.search.adapter.SearchAdapter
import com.vk.search.holder.ProfileSearchHolder
import com.vk.search.holder.HorizontalListHolder
import com.vk.search.holder.SearchHeaderHolder
import com.vk.stats.StatsSectionNames
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import sova.x.R
import sova.x.UserProfile
import sova.x.data.VKList
import sova.app.utils.L

class AllSearchFragment : BaseSearchFragment<SearchAdapter>(), Paginator.PageLoader<VKList<Measurable>> {
    /**
     * Holds only the latest page subscription; earlier ones are still disposed on destroy through
     * disposeOnDestroy.
     */
    private var subscription: Disposable? = null

    override fun createAdapter(): SearchAdapter {
        return AllSearchAdapter()
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // ProfileEvent posts are switched to the main thread before they touch the adapter.
        var disposable = EventBus.instance.observe().filter({ item -> item is ProfileEvent }).observeOn(AndroidSchedulers.mainThread()).subscribe({ item -> addRecentProfile((item as ProfileEvent).profile) })
        disposable.disposeOnDestroy()
    }

    override fun loadFirstPage(paginator: Paginator, isNewPage: Boolean): Observable<VKList<Measurable>> {
        // The adapter is cleared when the first page arrives rather than when it is requested, so
        // old results stay visible until new ones replace them.
        return loadNext(0, paginator).doOnNext { getAdapter().clear() }
    }

    override fun loadNext(offset: Int, paginator: Paginator): Observable<VKList<Measurable>> {
        // searchQuery is read when the request is built, so a reload after the query changes
        // searches the new text.
        return SearchAll(searchQuery, paginator.getPageSize(), offset).toObservable()
    }

    override fun onNewData(
        pageRequestObservable: Observable<VKList<Measurable>>,
        isNewPage: Boolean,
        paginator: Paginator
    ) {
        var disposable = pageRequestObservable.subscribe({
            list ->
            if (isNewPage) onCleared()
            getAdapter().addItems(list)
            // The total reported in the response is handed to the paginator for its page
            // bookkeeping.
            paginator.setTotalCount(list.total)
        },
            { error -> L.e(error) })
        disposable.disposeOnDestroy()
        subscription = disposable
    }

    override fun reload() {
        // Cancel first so a stale response cannot append items after the reset; then the first page of the new query.
        subscription?.dispose()
        listPresenter?.reset()
        listPresenter?.reload()
    }

    override fun createPresenter(view: RecyclerPaginatedView): Paginator {
        val pageSize = 30
        val preloadDist = 300L
        return Paginator.builder(this)
            .setPageSize(pageSize)
            .setPrefetchDistance(preloadDist.toInt())
            .buildAndBind(view)
    }

    fun addRecentProfile(profile: UserProfile) {
        // Recent profiles are only tracked while no query is entered
        if (!searchQuery.isNullOrEmpty()) return

        // Move the profile to the front of the existing recent block, keeping at most 25 entries
        getAdapter().items.forEachIndexed { i, item ->
            if (item != null && item.getSize() == SearchAdapter.getProfileListType() && item is UserListItem) {
                val size = 25
                // remove relies on UserProfile equality, so a profile already in the block moves
                // to the front instead of appearing twice.
                item.users.remove(profile)
                item.users.add(0, profile)
                // Example: a full block of 25 plus a new profile holds 26 after add, and take(25)
                // drops the last one. A repeated profile leaves the count unchanged.
                item.users = item.users.take(size).toMutableList()
                getAdapter().notifyItemChanged(i)
                // forEachIndexed is inline, so this return leaves addRecentProfile itself and
                // skips creating a second block.
                return
            }
        }

        // When no block exists yet, this starts one with the single profile at the top of the
        // list.
        var item = UserListItem(mutableListOf(profile), StatsSectionNames.searchAllRecent)
        getAdapter().prependItem(0, item)
    }

    /**
     * Header placed above the recent-profiles block. Its clear button runs clearAction, which
     * AllSearchAdapter binds to clearRecentBlock.
     */
    class RecentHeaderItem(context: Context, private val clearAction: () -> Unit) : DelegatingAdapter.AdapterDelegate<Measurable> {
        private val title = context.getString(R.string.discover_search_recent)
        private val clearText = context.getString(R.string.clear)

        override fun matchesFirst(obj: Measurable?): Boolean {
            // Matches only a profile-list item passed as the first element; matchesAt and
            // matchesLast never match.
            return obj != null && obj.getSize() == SearchAdapter.getProfileListType()
        }

        override fun matchesAt(obj: Measurable?, next: Measurable?, position: Int, size: Int): Boolean {
            return false
        }

        override fun matchesLast(obj: Measurable?): Boolean {
            return false
        }

        override fun getViewType(): Int {
            return SearchAdapter.getRecentHeaderType()
        }

        override fun createViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            return SearchHeaderHolder(parent, clearAction)
        }

        override fun bindViewHolder(holder: RecyclerView.ViewHolder?) {
            val title = title
            val button = clearText
            (holder as SearchHeaderHolder).bind(title, button)
        }
    }

    /**
     * Text-only header with the suggestions string, matched only through matchesAt.
     */
    class SuggestHeaderItem(context: Context) : DelegatingAdapter.AdapterDelegate<Measurable> {
        private val title = context.getString(R.string.discover_search_suggestions)

        override fun matchesFirst(obj: Measurable?): Boolean {
            return false
        }

        // Shown between the recent profiles block and the following profile results
        override fun matchesAt(obj: Measurable?, next: Measurable?, position: Int, size: Int): Boolean {
            return obj != null && next != null && obj.getSize() == SearchAdapter.getProfileListType() && next.getSize() == SearchAdapter.getProfileType()
        }

        override fun matchesLast(obj: Measurable?): Boolean {
            return false
        }

        override fun getViewType(): Int {
            return SearchAdapter.getSuggestHeaderType()
        }

        override fun createViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            return HeaderHolder(parent, layoutId = R.layout.search_header_holder)
        }

        override fun bindViewHolder(holder: RecyclerView.ViewHolder?) {
            (holder as HeaderHolder).bindText(title)
        }
    }

    inner class AllSearchAdapter : SearchAdapter() {
        init {
            // Uses the fragment's activity as the Context, so the adapter must be created while
            // the fragment is attached.
            addDelegate(SuggestHeaderItem(activity))
            addDelegate(RecentHeaderItem(activity, this::clearRecentBlock))
        }

        override fun createItemHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder? {
            when (type) {
                // Profile and profile-list holders get addRecentProfile as a callback so they can
                // push a profile into the recent block; other types fall back to the base mapping.
                SearchAdapter.getProfileType() -> return ProfileSearchHolder(this, parent, this@AllSearchFragment::addRecentProfile)
                SearchAdapter.getProfileListType() -> return HorizontalListHolder(parent, this@AllSearchFragment::addRecentProfile)
            }

            return super.createItemHolder(parent, type)
        }

        private fun clearRecentBlock() {
            getItems().forEachIndexed { i, item ->
                if (item != null && item.getSize() == SearchAdapter.getProfileListType()) {
                    // The block is removed locally before the server request is sent. A failed
                    // request is only logged, so the local removal stands either way.
                    removeItemAt(i)
                    ClearSearchRecents()
                        .toObservable()
                        .subscribe(
                            { L.debug("Successful recent clearing") },
                            { L.error("Recent clearing failed") })
                    // Stops after the first profile-list item, so each call sends at most one
                    // request.
                    return
                }
            }
        }
    }

    /**
     * Carried over the EventBus; the subscription made in onCreate turns it into an
     * addRecentProfile call.
     */
    class ProfileEvent(val profile: UserProfile)
}
