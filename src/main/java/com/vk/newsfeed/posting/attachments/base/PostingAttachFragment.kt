/*
 * A base screen for picking attachments shows items in a paginated RecyclerView, fed by one of two
 * sources: the user's own items or search results. onViewCreated builds a Paginator for each
 * source on the same view, and changing searchQuery clears the adapter, resets one paginator and
 * attaches the other. User items are cached in a list kept by the fragment, so reloading them with
 * an empty query returns the cache instead of calling loadUserItems again. Subclasses supply both
 * loaders. Subscriptions are disposed with the fragment, and onDestroyView resets both paginators
 * and drops view references while the adapter and cache survive.
 */
package com.vk.newsfeed.posting.attachments.base

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import com.vk.attachpicker.AttachResulter
import com.vk.common.VkPaginationList
import com.vk.common.fragment.BaseFragment
import com.vk.core.serialize.Serializer
import com.vk.core.util.ToastUtils
import com.vk.extensions.find
import com.vk.extensions.setVisible
import com.vk.lists.Paginator
import com.vk.lists.RecyclerPaginatedView
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import sova.x.R
import sova.x.ViewUtils
import sova.api.APIException
import sova.api.ErrorMessages
import sova.x.auth.AuthSession
import sova.x.data.VKList
import sova.x.ui.ExpandableBarController
import sova.ui.holder.BaseHolder
import sova.app.utils.PickerResultParser

abstract class PostingAttachFragment<T : Serializer.StreamParcelable, VH : BaseHolder<T>> : BaseFragment(), HolderFactory<T, VH> {

    /**
     * Created in onCreate, so it outlives the view. The fragment itself is passed in as the
     * HolderFactory.
     */
    protected var adapter: AttachmentsAdapter<T, VH>? = null
        private set

    private var paginatedView: RecyclerPaginatedView? = null
    private var toolbar: Toolbar? = null
    private var layoutManager: LinearLayoutManager? = null

    private var searchDisposable: Disposable? = null
    private var searchPaginator: Paginator? = null
    protected var userPaginator: Paginator? = null
        private set
    /**
     * Read once, when the fragment is constructed, from the current auth session.
     */
    protected val userId: Int = AuthSession.getCurrent().getUid()
    private var searchBar: ExpandableBarController? = null

    /**
     * Total count reported by the last user-items load. loadFirstPage compares it with the cache
     * size to decide whether more pages exist.
     */
    protected var localItemsTotalCount: Int = 0

    protected open val isAppendEnabled: Boolean
        get() = true

    open val isLocalItemsEnabled: Boolean
        get() = false

    protected var searchQuery: String = ""
        /**
         * Setting the same value again does nothing. Otherwise the list is emptied and the source
         * is switched. A whitespace-only query such as "   " counts as empty and brings back the
         * user's items.
         */
        private set(value) {
            if (searchQuery == value) return

            field = value
            adapter?.clear()
            adapter?.setPage(0)
            adapter?.setProgressVisible(false)

            val empty = TextUtils.isEmpty(value) || TextUtils.getTrimmedLength(value) == 0
            adapter?.setHeaderVisible(empty && isLocalItemsEnabled)
            // Far down the list, the view first jumps to position 30 so the smooth scroll to the
            // top stays short. For example, with item 80 at the top of the screen it jumps to 30,
            // then animates to 0.
            if ((layoutManager?.findFirstVisibleItemPosition() ?: 0) > 50) {
                paginatedView?.recyclerView?.scrollToPosition(30)
            }
            paginatedView?.recyclerView?.smoothScrollToPosition(0)
            // an empty query shows the user's own items, any other query the search results
            if (empty) {
                // Disposing the running search stops late search results from being added to the
                // user list.
                searchDisposable?.dispose()
                searchPaginator?.reset()
                searchPaginator?.setHasMore(false)
                userPaginator?.setHasMore(true)
                userPaginator?.attach(paginatedView, true, 0)
            } else {
                userPaginator?.reset()
                searchPaginator?.attach(paginatedView, false, 0)
                searchPaginator?.setHasMore(true)
                searchPaginator?.reload()
            }
        }

    /**
     * The cast requires the VKList to be an ArrayList at runtime, otherwise it throws
     * ClassCastException.
     */
    protected val vkListToVkPaginationListMapper: (VKList<T>) -> VkPaginationList<T> by lazy {
        { it: VKList<T> -> VkPaginationList(it as ArrayList<T>, it.getTotal(), it.hasMore()) }
    }

    /**
     * Only submit and confirm start a search. Editing the text only matters when it becomes empty,
     * which returns to the user's items.
     */
    private val searchListener: ExpandableBarController.SearchQueryListener = object : ExpandableBarController.SearchQueryListener {
        override fun onQuerySubmitted(s: String?) {
            searchQuery = s ?: ""
        }

        override fun onQueryChanged(s: String?) {
            if (s == null || s.isEmpty()) {
                searchQuery = ""
            }
        }

        override fun onQueryConfirmed(s: String?) {
            searchQuery = s ?: ""
        }
    }

    protected fun getRecyclerPaginatedView() = paginatedView

    // create and return loader to get initial items for recyclerview
    protected abstract fun loadUserItems(page: Int, paginator: Paginator?): Observable<VkPaginationList<T>>

    // create and return loader which will fill recyclerview when user type
    protected abstract fun loadSearchItems(page: Int, paginator: Paginator?): Observable<VkPaginationList<T>>

    /**
     * Throws ClassCastException if the host activity does not implement AttachResulter.
     */
    protected fun getAttachResulter() = activity as AttachResulter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = AttachmentsAdapter<T, VH>(this).apply {
            setHeaderVisible(isLocalItemsEnabled)
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater?.inflate(R.layout.fragment_attach, container, false) as View
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)

        // Must exist before onCreateOptionsMenu runs on the next lines, because that method builds
        // its menu through searchBar.
        searchBar = ExpandableBarController(activity, searchListener)
        toolbar = view?.find<Toolbar>(R.id.toolbar)
        toolbar?.let {
            // The menu is filled directly on the toolbar. Search stays disabled until the first
            // user page arrives and onNewData enables it.
            onCreateOptionsMenu(it.menu, activity.menuInflater)
        }

        val appCompatActivity = activity as? AppCompatActivity
        appCompatActivity?.setSupportActionBar(toolbar)
        appCompatActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val d = ContextCompat.getDrawable(activity, R.drawable.picker_ic_close_24)
        d?.setColorFilter(ContextCompat.getColor(activity, R.color.caption_gray), PorterDuff.Mode.SRC_IN)

        appCompatActivity?.supportActionBar?.setHomeAsUpIndicator(d)

        layoutManager = LinearLayoutManager(activity)
        paginatedView = view?.findViewById<RecyclerPaginatedView>(R.id.attach_recycler_view)?.apply {
            setAdapter(this@PostingAttachFragment.adapter)
            setSwipeRefreshEnabled(false)
            recyclerView.layoutManager = this@PostingAttachFragment.layoutManager
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (dy > 0) searchBar?.onContentScrolled()
                }
            })
        }

        // setReloadOnBind(false) keeps binding from firing an empty search. The user paginator is
        // bound afterwards with default settings and starts the initial load. Both fetch 50 per
        // page and prefetch 5 items before the end.
        searchPaginator = Paginator.builder(searchItemsProvider).setPageSize(50).setPrefetchDistance(5).setReloadOnBind(false).buildAndBind(paginatedView)
        userPaginator = Paginator.builder(userItemsProvider).setPageSize(50).setPrefetchDistance(5).buildAndBind(paginatedView)

        paginatedView?.showLoading()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        searchBar?.createMenu(menu, inflater)
        searchBar?.setSearchEnabled(false)
    }

    /**
     * A non-empty string parsed from the result is written into the search bar and applied as the
     * query, which starts a search.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        PickerResultParser.parseResult(requestCode, resultCode, data)?.let {
            if (it.isNotEmpty()) {
                searchBar?.setQuery(it)
                searchQuery = it
            }
        }
    }

    /**
     * Paginators are reset before their references are cleared. The adapter and the items cache
     * stay for the next view.
     */
    override fun onDestroyView() {
        searchPaginator?.reset()
        searchPaginator = null
        userPaginator?.reset()
        userPaginator = null
        paginatedView = null
        layoutManager = null
        searchBar = null
        toolbar = null
        super.onDestroyView()
    }

    protected fun scrollToTop() {
        paginatedView?.recyclerView?.scrollToPosition(0)
    }

    protected fun setSearchBarActive(active: Boolean) {
        searchBar?.setSearchEnabled(active)
    }

    protected fun setListVisible(visible: Boolean) {
        paginatedView?.let { it.setVisible(visible) }
    }

    protected fun updateRecyclerView() {
        // Runs the update at once. It only reschedules itself if the RecyclerView is computing a
        // layout.
        updateRecyclerViewRunnable.run()
    }

    protected fun setTitle2(@StringRes title: Int) {
        (activity as AppCompatActivity).setTitle(title)
    }

    /**
     * Cache of the user's items. It is only filled while the query is empty and survives view
     * recreation.
     */
    private val items = ArrayList<T>()

    /**
     * Only APIException produces a toast. Any other error is dropped.
     */
    private val errorConsumer: (Throwable) -> Unit by lazy {
        { error: Throwable ->
            if (error is APIException)
                ToastUtils.showToast(ErrorMessages.getErrorMessage(activity, error.code, error.message))
        }
    }

    private val userItemsProvider by lazy {
        object : Paginator.PageLoader<VkPaginationList<T>> {
            override fun loadFirstPage(paginator: Paginator?, isRefresh: Boolean): Observable<VkPaginationList<T>> {
                // With 50 cached items and localItemsTotalCount 120, the cached page reports
                // hasMore as true.
                return if (items.isEmpty())
                    loadNext(0, paginator)
                else
                    Observable.just(VkPaginationList(items, localItemsTotalCount, items.size < localItemsTotalCount))
            }

            override fun loadNext(page: Int, paginator: Paginator?): Observable<VkPaginationList<T>> {
                return loadUserItems(page, paginator)
            }

            override fun onNewData(observable: Observable<VkPaginationList<T>>?, isRefresh: Boolean, paginator: Paginator?) {
                observable?.let {
                    val d = it.subscribe(Consumer<VkPaginationList<T>> {
                        setSearchBarActive(true)

                        // Pages that arrive while a search query is set are dropped, so user items
                        // never mix into search results.
                        if (searchQuery.isEmpty()) {
                            // Example: offset 50, 50 new items and count 120 give 100 < 120, so
                            // more remain. The next offset is then taken from the adapter's
                            // itemCount.
                            val hasMore = it.items.size + (paginator?.getOffset() ?: 0) < it.count
                            paginator?.setTotalCount(it.count)
                            // On a refresh that was served from the cache, the cache is not
                            // appended to again. The adapter still receives the items.
                            if (!isRefresh || items.isEmpty()) {
                                items.addAll(it.items)
                                localItemsTotalCount = it.count
                            }
                            adapter?.addItems(it.items)
                            if (hasMore) {
                                paginator?.setOffset(adapter?.itemCount ?: 0)
                            } else {
                                paginator?.setHasMore(false)
                            }
                        }
                    }, Consumer<Throwable>(errorConsumer))
                    // Ties the subscription to the fragment's lifetime through disposeOnDestroy.
                    d?.let { disposeOnDestroy(d) }
                }
            }
        }
    }

    private val searchItemsProvider by lazy {
        object : Paginator.PageLoader<VkPaginationList<T>> {
            override fun loadFirstPage(paginator: Paginator?, isRefresh: Boolean): Observable<VkPaginationList<T>> {
                return loadNext(0, paginator)
            }

            override fun loadNext(page: Int, paginator: Paginator?): Observable<VkPaginationList<T>> {
                // Each new page request cancels the previous search subscription. This way only
                // the latest request feeds the adapter.
                searchDisposable?.let {
                    if (!it.isDisposed) it.dispose()
                }
                return loadSearchItems(page, paginator)
            }

            override fun onNewData(observable: Observable<VkPaginationList<T>>?, isRefresh: Boolean, paginator: Paginator?) {
                searchDisposable = observable?.subscribe(Consumer<VkPaginationList<T>> {
                    adapter?.addItems(it.items)
                    // The progress footer follows isAppendEnabled only, whatever the returned
                    // count.
                    adapter?.setProgressVisible(isAppendEnabled)
                    paginator?.setTotalCount(it.count)
                }, Consumer<Throwable>(errorConsumer))
                // The latest search subscription is also registered to be disposed with the
                // fragment.
                searchDisposable?.let { disposeOnDestroy(searchDisposable!!) }
            }

        }
    }

    /**
     * Calling notifyDataSetChanged while the RecyclerView computes a layout throws
     * IllegalStateException. In that case the update is retried after 200 ms, but only while the
     * fragment is resumed. removeCallbacks keeps at most one retry queued.
     */
    private val updateRecyclerViewRunnable: Runnable by lazy {
        object : Runnable {
            override fun run() {
                paginatedView?.recyclerView?.let {
                    if (!it.isComputingLayout) {
                        (it.adapter ?: return).notifyDataSetChanged()
                    } else if (isResumed) {
                        ViewUtils.removeCallbacks(this)
                        ViewUtils.postDelayed(this, 200L)
                    }
                }
            }
        }
    }

    override fun createHolder(parent: ViewGroup): RecyclerView.ViewHolder? = null
}
