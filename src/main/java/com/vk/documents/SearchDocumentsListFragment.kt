/*
 * Shows an owner's documents under a toolbar search bar, switching one list between the owner's
 * own documents and search results. Two paginators are bound to the same paginated view, and
 * applySearchQuery detaches one and attaches the other whenever the query moves between blank and
 * non-blank. User pages are kept in localItems, so returning from a search replays them from
 * memory; before that, the cached list or a network page is used. Search replies for an outdated
 * query are dropped, and API errors become toasts.
 */
package com.vk.documents

import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import com.vk.api.docs.DocsGetRequest
import com.vk.common.VkPaginationList
import com.vk.common.cache.CacheManager
import com.vk.core.util.ToastUtils
import com.vk.documents.list.DocumentsListFragment2
import com.vk.extensions.findViewByIdNoClick
import com.vk.lists.DefaultEmptyView
import com.vk.lists.Paginator
import com.vk.navigation.FragmentLauncher
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import sova.x.R
import sova.api.APIException
import sova.api.ErrorMessages
import sova.api.Document
import sova.x.api.d.DocsSearchRequest
import sova.x.ui.ExpandableBarController

class SearchDocumentsListFragment : DocumentsListFragment2() {

    private var searchView: ExpandableBarController? = null

    private var searchPaging: Paginator? = null
    private var userPaging: Paginator? = null

    /**
     * Read lazily from the "ownerId" argument that OwnerBuilder.setOwnerId writes; it falls back
     * to 0 when the argument is absent.
     */
    private val ownerId: Int by lazy { arguments.getInt("ownerId", 0) }

    /**
     * The user documents loaded so far and their server total, replayed by
     * userItemsProvider.loadFirstPage when a search is cleared, so the list is not fetched again.
     */
    private val localItems = ArrayList<Document>()
    private var localItemsTotalCount = 0

    private var currentSearch = ""

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // The superclass list view is inserted at index 1 of the search root layout with
        // ScrollingViewBehavior, so it scrolls together with the AppBarLayout.
        val v = inflater?.inflate(R.layout.documents_search, container, false) as View
        // заменяем контейнер списка
        val docsListView = super.onCreateView(inflater, container, savedInstanceState)
        docsListView.layoutParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            behavior = AppBarLayout.ScrollingViewBehavior()
        }
        v.findViewByIdNoClick<ViewGroup>(R.id.documents_search_root_layout).addView(docsListView, 1)

        return v
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)
        // This must come before the toolbar block below, because onCreateOptionsMenu hands the
        // toolbar menu to searchView.createMenu.
        searchView = ExpandableBarController(activity, searchListener).apply {
            setSearchEnabled(true)
            setExpanded(false)
        }

        // Both paginators bind to the same paginatedView; the search one is told not to reload on
        // bind.
        searchPaging = Paginator.builder(searchItemsProvider).setPageSize(50).setReloadOnBind(false).setPrefetchDistance(10).buildAndBind(paginatedView)
        userPaging = Paginator.builder(userItemsProvider).setPageSize(50).setPrefetchDistance(10).buildAndBind(paginatedView)

        view?.findViewByIdNoClick<Toolbar>(R.id.toolbar)?.apply {
            setTitle(R.string.docs)
            // The toolbar's menu is filled by calling onCreateOptionsMenu directly, which adds the
            // search items.
            onCreateOptionsMenu(menu, activity.menuInflater)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        searchView?.createMenu(menu, inflater)
    }

    override fun onDestroyView() {
        // Both paginators are detached and all three references are cleared before the superclass
        // tears the view down.
        userPaging?.detach()
        userPaging = null
        searchPaging?.detach()
        searchPaging = null
        searchView = null
        super.onDestroyView()
    }

    ///////////////////////////
    // CONNECT SEARCH WITH LIST
    ///////////////////////////

    private val searchListener = object : ExpandableBarController.SearchQueryListener {

        // onQueryChangedImmediately below acts only on cleared text, so an empty field switches
        // back at once, while non-empty text is applied only through onQueryChanged or
        // onQuerySubmitted.
        override fun onQueryChanged(s: String?) = applySearchQuery(s ?: "")

        override fun onQueryChangedImmediately(s: String?) {
            if (s.isNullOrEmpty()) applySearchQuery("")
        }

        override fun onQuerySubmitted(s: String?) = applySearchQuery(s ?: "")
    }

    private fun applySearchQuery(query: String) {
        // Without this guard, the same text arriving through two callbacks would reset and reload
        // the list twice.
        if (currentSearch == query) {
            return
        }

        currentSearch = query

        // The list is reset and scrolled to the top before the source changes, so the new source
        // starts from position 0.
        reset()
        paginatedView?.recyclerView?.scrollToPosition(0)

        // Whitespace counts as empty: "  " has a trimmed length of 0, so the user list comes back.
        val empty = TextUtils.isEmpty(query) || TextUtils.getTrimmedLength(query) == 0
        // a search without a match says so
        (paginatedView?.getEmptyView() as? DefaultEmptyView)?.setText(if (empty) 0 else R.string.nothing_found)
        if (empty) {
            searchPaging?.detach()
            userPaging?.attach(paginatedView, false, 0L) ?: return
        } else {
            userPaging?.detach() // почему здесь?
            searchPaging?.attach(paginatedView, false, 0L)
            searchPaging?.setHasMore(true)
            searchPaging?.reload()
        }
    }

    ////////////////////////////
    // USER ITEMS (NOT SEARCH)
    ////////////////////////////

    private val userItemsProvider by lazy {
        object : Paginator.PageLoader<VkPaginationList<Document>> {
            override fun loadFirstPage(p: Paginator?, refresh: Boolean): Observable<VkPaginationList<Document>> {
                // Only an empty cache falls back to loadNext at offset 0; otherwise the first
                // cached list is emitted.
                return if (localItems.isEmpty()) {
                    // The documents screen keeps its last list (one VkPaginationList) under "userDocs".
                    CacheManager.load<VkPaginationList<Document>>("userDocs", true)
                            .flatMap { if (it.isEmpty()) loadNext(0, p) else Observable.just(it[0]) }
                } else {
                    // The has-more flag is derived from memory, for example 50 held of 120 gives
                    // true.
                    Observable.just(
                            VkPaginationList(localItems, localItemsTotalCount, localItems.size < localItemsTotalCount))
                }
            }

            override fun loadNext(offset: Int, p: Paginator?): Observable<VkPaginationList<Document>> {
                return DocsGetRequest(ownerId, offset, p?.getPageSize() ?: 50, -1).toObservable()
            }

            override fun onNewData(r: Observable<VkPaginationList<Document>>?, refresh: Boolean, p: Paginator?) {
                if (r == null) {
                    return
                }

                r.subscribe(Consumer {

                    // A user page that arrives after a search query is set is dropped, so it never
                    // mixes into search results (a query of only whitespace is none).
                    if (currentSearch.isNotBlank()) {
                        return@Consumer
                    }
                    // For example, 50 items at offset 0 with count 120 gives 50 < 120, so more
                    // pages follow.
                    val hasMoreItems = it.items.size + (p?.getOffset() ?: 0) < it.count

                    p?.setTotalCount(it.count)
                    if (refresh && localItems.isNotEmpty()) {
                    } else {
                        // New pages are appended to localItems as well as to the visible list,
                        // keeping the two in step.
                        this@SearchDocumentsListFragment.localItems.addAll(it.items)
                        this@SearchDocumentsListFragment.localItemsTotalCount = it.count
                    }
                    this@SearchDocumentsListFragment.addDocuments(it.items)

                    if (hasMoreItems) {
                        // The next offset is taken from the fragment's count, not from the offset
                        // plus the page size.
                        p?.setOffset(this@SearchDocumentsListFragment.count)
                    } else {
                        p?.setHasMore(false)
                    }
                }, Consumer(errorConsumer)).disposeOnPause()
            }

        }
    }

    /////////////////////
    // SEARCH ITEMS
    /////////////////////

    private val searchItemsProvider by lazy {
        object : Paginator.PageLoader<DocsSearchRequest.DocsSearchResult> {

            /**
             * The first page is simply the page at offset 0; the refresh flag plays no part.
             */
            override fun loadFirstPage(paginator: Paginator?, b: Boolean): Observable<DocsSearchRequest.DocsSearchResult> =
                    loadNext(0, paginator)

            /**
             * The query is read from currentSearch when the request is built, which is what the
             * reply check in onNewData compares against.
             */
            override fun loadNext(offset: Int, paginator: Paginator?): Observable<DocsSearchRequest.DocsSearchResult> =
                    DocsSearchRequest(currentSearch, ownerId, true, offset, searchPaging?.getPageSize() ?: 50).toObservable()

            override fun onNewData(r: Observable<DocsSearchRequest.DocsSearchResult>?, refresh: Boolean, paginator: Paginator?) {
                r?.subscribe(Consumer {
                    // A reply for an older query, such as "a" arriving after "ab" was typed, is
                    // ignored.
                    if (currentSearch == it.query) {
                        this@SearchDocumentsListFragment.addDocuments(it.items)
                        setLoading(it.hasMore)
                        if (paginator?.getOffset() == 0) {
                            this@SearchDocumentsListFragment.total = it.position
                        }
                        paginator?.setTotalCount(it.total)
                    }
                }, Consumer(errorConsumer))?.disposeOnPause()
            }

        }
    }


    /**
     * Only APIException produces a toast; any other throwable is dropped silently. A server
     * message about the 512-letter query limit is replaced with the app's own string.
     */
    private val errorConsumer by lazy {
        {t: Throwable ->
            if (t is APIException) {
                ToastUtils.showToast(if (t.errorResponse?.message?.contains("q should be not more 512 letters length") == true)
                    getString(R.string.documents_search_query_max_length)
                else
                    ErrorMessages.getErrorMessage(activity, t.code, t.message)
                )
            }

        }
    }


    /**
     * Puts the owner id under the same "ownerId" key that the lazy ownerId property reads.
     */
    class OwnerBuilder: FragmentLauncher(SearchDocumentsListFragment::class.java) {
        fun setOwnerId(ownerId: Int) = apply { args.putInt("ownerId", ownerId) }
    }

}
