/*
 * Provides the shared base for paged search result screens. onCreateView builds a
 * SearchRecyclerPaginatedView, and setupPaginatedView fills it with a lazily created adapter
 * before asking the subclass for a Paginator through createPresenter. The query comes first from
 * the "query" argument and later through onResult, which resets the adapter and calls the
 * subclass's reload only when the query really changes. A broadcast receiver is registered in
 * onCreate and unregistered in onDestroy, and it rewrites the friend flag of matching user items
 * in the adapter. Subclasses supply createAdapter, createPresenter and reload.
 */
package com.vk.search.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.common.base.Measurable
import com.vk.common.fragment.BaseFragment
import com.vk.core.util.Screen
import com.vk.dto.discover.tiles.UserItem
import com.vk.lists.AbstractPaginatedView
import com.vk.lists.ListUtils
import com.vk.lists.Paginator
import com.vk.lists.RecyclerPaginatedView
import com.vk.rxbinding.EventBus
import com.vk.search.SearchCallback
import com.vk.search.adapter.SearchAdapter
import com.vk.search.view.SearchRecyclerPaginatedView

/**
 * Adapter is the concrete SearchAdapter subtype, so getAdapter hands subclasses their own adapter
 * type without casts.
 */
abstract class BaseSearchFragment<Adapter : SearchAdapter> : BaseFragment(), SearchCallback {
    @JvmField protected var paginatedView: RecyclerPaginatedView? = null
    @JvmField protected var listPresenter: Paginator? = null
    @JvmField protected var searchQuery: String? = null

    /**
     * Created on the first getAdapter call and never cleared, so the receiver and every recreated
     * view share one instance for the fragment's life.
     */
    private var adapter : Adapter? = null

    // Keeps the friend flag of listed profiles in sync with friend status changes
    private val friendStatusReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("com.vkontakte.android.ACTION_FRIEND_STATUS_CHANGED" == intent.action) {
                // Missing extras read as 0.
                val id = intent.getIntExtra("id", 0)
                val newStatus = intent.getIntExtra("status", 0)
                // updateItemWhere pairs the matcher, which selects user items by uid, with the
                // mapper that rewrites their friend flag.
                getAdapter().updateItemWhere(ProfileIdMatcher(id), FriendStatusMapper(newStatus))
            }
        }
    }

    protected fun setPaginatedView(paginatedView: RecyclerPaginatedView?) {
        this.paginatedView = paginatedView
    }

    protected fun getPaginatedView(): RecyclerPaginatedView? {
        return paginatedView
    }

    protected fun getListPresenter(): Paginator? {
        return listPresenter
    }

    protected fun getSearchQuery(): String? {
        return searchQuery
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The permission argument limits which senders can deliver this broadcast. No handler is
        // given, so onReceive runs on the main thread.
        activity?.registerReceiver(friendStatusReceiver, IntentFilter("com.vkontakte.android.ACTION_FRIEND_STATUS_CHANGED"), "sova.x.permission.ACCESS_DATA", null)
        arguments?.let {
            // searchQuery stays null when no "query" argument was passed.
            searchQuery = it.getString("query")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        activity?.unregisterReceiver(friendStatusReceiver)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A new view is built on each call, while the cached adapter from getAdapter is reused
        // across recreations.
        paginatedView = SearchRecyclerPaginatedView(activity)
        setupPaginatedView(paginatedView!!)
        return paginatedView
    }

    override fun onDestroyView() {
        // Dropping the reference lets the old view be collected while the fragment lives on.
        // onCleared does nothing until a new view exists.
        paginatedView = null
        super.onDestroyView()
    }

    fun setupPaginatedView(view: RecyclerPaginatedView) {
        view
            .setLayoutType(AbstractPaginatedView.LayoutType.LINEAR)
            .build()

        view.setAdapter(getAdapter())

        // Vertical 8dp padding combined with clipToPadding off lets items scroll through the
        // padding instead of being cut off at its edge.
        view.recyclerView.setPadding(0, Screen.dp(8), 0, Screen.dp(8))
        view.recyclerView?.clipToPadding = false
        view.recyclerView?.itemAnimator = DefaultItemAnimator()
        view.recyclerView?.addOnScrollListener(ScrollListener())

        // The paginator is created last, after the adapter and scroll listener are attached, and a
        // new one replaces it on each view setup.
        listPresenter = createPresenter(view)
    }

    /**
     * Called from setupPaginatedView and from the receiver, both of which run on the main thread.
     */
    fun getAdapter(): Adapter {
        if (adapter == null) {
            adapter = createAdapter()
        }
        return adapter!!
    }

    abstract fun createPresenter(view: RecyclerPaginatedView): Paginator
    abstract fun createAdapter(): Adapter
    abstract fun reload()

    /**
     * Equal queries, including two nulls, do nothing. Otherwise the new searchQuery is stored and
     * the adapter's onRetry runs before the subclass's reload.
     */
    override fun onResult(searchQuery : String?) {
        if (this.searchQuery != searchQuery) {
            this.searchQuery = searchQuery
            getAdapter().onRetry()

            reload()
        }
    }

    override fun onCleared() {
        // Does nothing once onDestroyView has cleared paginatedView.
        paginatedView?.recyclerView?.scrollToPosition(0)
    }

    // Hides the keyboard once the user starts dragging the list
    class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                EventBus.instance.post(DiscoverSearchFragment.KeyboardHideEvent())
            }
        }
    }

    private class ProfileIdMatcher(private val id: Int) : ListUtils.Predicate2<Measurable> {
        override fun test(value: Measurable?): Boolean {
            // Only UserItem entries can match.
            val item = value
            // The item matches when its user's uid equals id. A null user never matches, because
            // an Int never equals null.
            return if (item is UserItem) id == item.user?.uid else false
        }
    }

    private class FriendStatusMapper(private val newFriendStatus: Int) : ListUtils.Mapper<Measurable> {
        override fun apply(item: Measurable?): Measurable {
            val user = item as UserItem
            user.user?.apply {
                // Status 1 or 3 sets the flag. Any other value clears it, including the 0 read for
                // a missing extra. For example, status 2 sets isFriend to false.
                isFriend = newFriendStatus == 1 || newFriendStatus == 3
            }
            return user
        }
    }

    companion object
}
