/*
 * Builds a paginated mention list that switches between two sources: the user's groups when the
 * query is blank, and search results when it has text. setupView must run first, since it creates
 * the RecyclerPaginatedView and binds both paginators to it. setQuery then clears the shared
 * adapter, cancels and deactivates one paginator and activates the other. Subclasses supply the
 * adapter and both page loaders, and pass their load subscriptions through errorHandler and
 * addDisposable, which hands them to the fragment's disposeOnPause.
 */
package com.vk.newsfeed.posting.attachments.mention

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import com.vk.common.fragment.BaseFragment
import com.vk.core.util.Screen
import com.vk.core.util.ToastUtils
import com.vk.lists.Paginator
import com.vk.lists.RecyclerPaginatedView
import com.vk.lists.decoration.EdgeSpacingDecoration
import io.reactivex.disposables.Disposable
import sova.api.APIException
import sova.api.ErrorMessages
import sova.x.ui.ExpandableBarController

abstract class BaseMentionList(private val fragment: BaseFragment) {
    private companion object {
        private const val PAGE_SIZE = 30
    }

    /**
     * Subclasses can only read the view; it is null before setupView and after release, so every
     * use goes through safe calls.
     */
    protected val paginatedView: RecyclerPaginatedView? get() = _paginatedView
    private var _paginatedView: RecyclerPaginatedView? = null

    protected var queryText = ""
        private set

    private var layoutManager: LinearLayoutManager? = null

    private var searchPaginator: Paginator? = null
    private var groupsPaginator: Paginator? = null

    abstract fun getTitle(): String

    protected abstract val adapter: MentionListAdapter<*>

    protected abstract val groupsLoader: Paginator.PageLoader<*>
    protected abstract val searchLoader: Paginator.PageLoader<*>

    /**
     * Only APIException produces a toast; any other throwable is dropped silently. The context may
     * be null once the view has been released.
     */
    protected val errorHandler: (Throwable) -> Unit = { e ->
        if (e is APIException) {
            ToastUtils.showToast(ErrorMessages.getErrorMessage(paginatedView?.context, e.code, e.message))
        }
    }

    fun setupView(root: View, expandableBarController: ExpandableBarController) {
        layoutManager = LinearLayoutManager(root.context)
        _paginatedView = RecyclerPaginatedView(root.context)
        paginatedView?.let { paginatedView ->
            paginatedView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            val recyclerView = paginatedView.recyclerView
            recyclerView.layoutManager = layoutManager
            paginatedView.setItemDecoration(EdgeSpacingDecoration(0, Screen.dp(8)))
            paginatedView.setSwipeRefreshEnabled(false)
            paginatedView.setAdapter(adapter)
            paginatedView.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (dy > 0) expandableBarController.collapse()
                }
            })

            // With reload-on-bind off, the search paginator does not load when bound; it first
            // loads when setQuery calls reload for a non-blank query.
            searchPaginator = Paginator.builder(searchLoader)
                    .setReloadOnBind(false)
                    .setPrefetchDistance(10)
                    .setPageSize(30)
                    .buildAndBind(paginatedView)

            groupsPaginator = Paginator.builder(groupsLoader)
                    .setPageSize(30)
                    .setPrefetchDistance(10)
                    .buildAndBind(paginatedView)
        }

    }

    /**
     * After this, getView returns null and subclass lookups through paginatedView fall back to
     * their null branches.
     */
    fun release() {
        groupsPaginator?.cancel()
        _paginatedView = null
    }

    fun getView(): View? = paginatedView

    fun getQuery(): String = queryText

    /**
     * A repeated query returns early, so the list is not cleared or reloaded for the same text.
     */
    fun setQuery(query: String) {
        if (this.queryText == query) return
        this.queryText = query
        adapter.clear()
        adapter.setSelectedIndex(0)
        adapter.setFooterVisible(false)
        // An empty query shows the user's own groups instead of search results
        val groupsVisible = TextUtils.isEmpty(query) || TextUtils.getTrimmedLength(query) == 0

        // For a long jump, the list first snaps to position 30 so the smooth scroll to the top
        // stays short. For example, with first visible item 80 it snaps to 30 and then animates to
        // 0; at 40 it animates straight from 40.
        val pos = layoutManager?.findFirstVisibleItemPosition() ?: 0
        if (pos > 50) paginatedView?.recyclerView?.scrollToPosition(PAGE_SIZE)
        paginatedView?.recyclerView?.smoothScrollToPosition(0)

        // The idle source is cancelled before the other is activated, so late pages from it are
        // less likely to land in the just-cleared adapter.
        if (groupsVisible) {
            searchPaginator?.cancel()
            searchPaginator?.setActive(false)

            groupsPaginator?.setActive(true)
            groupsPaginator?.attach(paginatedView, true, 0L)
        } else {
            groupsPaginator?.cancel()
            groupsPaginator?.setActive(false)
            // Search is attached before it is activated and reloaded, so the reload runs against
            // the current view.
            searchPaginator?.attach(paginatedView, false, 0L)
            searchPaginator?.setActive(true)
            searchPaginator?.reload()
        }
    }

    protected fun addDisposable(d: Disposable) {
        with(fragment) { d.disposeOnPause() }
    }
}
