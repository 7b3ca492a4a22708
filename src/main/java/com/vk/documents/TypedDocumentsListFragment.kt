/*
 * Shows one type of documents for an owner as a paged list, optionally starting from a list passed
 * in through the arguments. The fragment builds a Paginator over a private page loader. That
 * loader either replays the kept list or sends a DocsGetRequest, and its success consumer replaces
 * or appends rows, moves the paginator's offset and merges the page into the kept list.
 * Subscriptions go into a CompositeDisposable, which onDestroyView clears before destroying the
 * paginator. reload() sets a flag that makes later view creation and first-page loads skip the
 * kept list.
 */
package com.vk.documents

import android.os.Bundle
import android.view.View
import com.vk.api.docs.DocsGetRequest
import com.vk.common.VkPaginationList
import com.vk.documents.list.DocumentsListFragment2
import com.vk.lists.Paginator
import com.vk.navigation.NavigationArgs
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import sova.api.Document

class TypedDocumentsListFragment : DocumentsListFragment2() {
    /**
     * Read lazily from the arguments, so it must not be touched before arguments are set; a
     * missing owner key gives 0 and a missing type key on the next line gives -1.
     */
    private val ownerId by lazy { arguments!!.getInt(NavigationArgs.OWNER_ID_KEY, 0) }
    val typeId by lazy { arguments!!.getInt(NavigationArgs.TYPE_ID_KEY, -1) }
    private val dataProvider by lazy { DocumentsDataSource(this) }
    private var initialLoadDone: Boolean = false
    private var reloadRequested: Boolean = false
    /**
     * Holds a whole list, either from the "preloaded" argument or merged from loaded pages; while
     * it is set, the first-page load serves it without a request.
     */
    private var preloadedItems: VkPaginationList<Document>? = null
    private var paginator: Paginator? = null
    private val disposables = CompositeDisposable()

    // The flag is always set, whatever the argument
    fun markDataLoaded(initialLoadDone: Boolean) {
        this.initialLoadDone = true
    }

    val isDataLoaded: Boolean
        get() = initialLoadDone

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // While a reload is pending the argument list is stale, so it is read only when no reload
        // was requested.
        if (!reloadRequested) {
            preloadedItems = arguments!!.getParcelable("preloaded")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val perPage = 10
        val pageSize = 50

        val paginatedView = this.paginatedView
        if (paginatedView != null) {
            paginatedView.setSwipeRefreshEnabled(true)
        }

        if (reloadRequested) {
            preloadedItems = null
        }

        val pb = Paginator.builder(dataProvider)
        pb.setPageSize(perPage)
        pb.setPageSize(pageSize)
        // The paginator loads on bind only as a reload: the first one shows the preloaded items
        pb.setReloadOnBind(true)

        // When the kept list says more items exist, paging resumes after it: 20 kept items give an
        // offset of 20.
        if (preloadedItems != null && preloadedItems!!.hasMore) {
            val size: Int = preloadedItems?.items?.size ?: 0
            pb.setOffset(size)
        }

        paginator = pb.buildAndBind(this.paginatedView)

        // A kept list with nothing more ends paging at once.
        if (preloadedItems != null) {
            if (!preloadedItems!!.hasMore) {
                paginator?.setHasMore(false)
            }
        }
    }

    override fun onDestroyView() {
        // Clearing drops subscriptions still running, so their consumers no longer touch the
        // destroyed view.
        disposables.clear()
        if (paginator != null) {
            paginator!!.destroy()
            paginator = null
        }

        super.onDestroyView()
    }

    private class DocumentsDataSource(private val fragment: TypedDocumentsListFragment) : Paginator.PageLoader<VkPaginationList<Document>> {
        public override fun loadFirstPage(paginator: Paginator?, reload: Boolean): Observable<VkPaginationList<Document>> {
            // A reload after data has arrived discards the kept list and reopens paging, so the
            // first page is requested again.
            if (reload && fragment.isDataLoaded) {
                fragment.paginator?.setHasMore(true)
                fragment.preloadedItems = null
            }

            val observable = if (fragment.preloadedItems == null) loadNext(0, paginator) else Observable.just<VkPaginationList<Document>>(fragment.preloadedItems)

            return observable
        }

        public override fun loadNext(page: Int, paginator: Paginator?): Observable<VkPaginationList<Document>> {
            // Without a paginator the page size falls back to 50.
            val ps = paginator?.pageSize ?: 50
            val request = DocsGetRequest(fragment.ownerId, page, ps, fragment.typeId)
            return request.toObservable()
        }

        public override fun onNewData(observable: Observable<VkPaginationList<Document>>?, reload: Boolean, paginator: Paginator?) {
            if (observable != null) {
                // The subscription is kept so that onDestroyView can cancel it.
                fragment.disposables.add(observable.subscribe(SuccessConsumer(paginator, reload), ErrorConsumer()))
            }
        }

        private inner class SuccessConsumer(private val paginator: Paginator?, private val reload: Boolean) : Consumer<Any> {
            public override fun accept(response: Any) {
                var hasMore = response as VkPaginationList<Document>
                val dataLoaded = true

                fragment.markDataLoaded(dataLoaded)
                fragment.reloadRequested = false

                // The page is the last when its rows plus the current offset reach the total: 10
                // rows at offset 40 with a count of 50 are the last.
                val isLast = hasMore.items.count() + (paginator?.offset ?: 0) >= hasMore.count

                paginator?.setTotalCount(hasMore.count)

                if (reload)
                    fragment.setDocuments(hasMore.items)
                else
                    fragment.addDocuments(hasMore.items)

                if (!isLast) {
                    // The next offset is the fragment's row count after this page was added.
                    paginator?.offset = fragment.count
                } else {
                    paginator?.setHasMore(false)
                }

                // Cache the loaded pages; load() serves them instead of requesting again
                if (!reload || fragment.preloadedItems == null) {
                    // A kept list gets this page appended; with none kept, a new list is made from
                    // the page; a reload over a kept list leaves it as it is.
                    if (fragment.preloadedItems != null)
                        fragment.preloadedItems?.items?.addAll(hasMore.items)

                    fragment.preloadedItems = VkPaginationList(fragment.preloadedItems?.items ?: ArrayList<Document>(hasMore.items),
                            hasMore.count, hasMore.hasMore)
                }
            }
        }

        private inner class ErrorConsumer : Consumer<Throwable> {
            public override fun accept(error: Throwable) {
                // Failures only show the list's error state; the paginator is not told.
                val recyclerView = fragment.paginatedView

                if (recyclerView != null) {
                    recyclerView.showError()
                }
            }
        }
    }

    fun reload() {
        reloadRequested = true

        // Before the first success nothing is reloaded now; the flag only affects later view
        // creation and first-page loads.
        if (isDataLoaded) {
            paginator?.reload()
        }
    }

    fun scrollToItem(id: Int) {
        val index = indexOfDocument(id)
        val count: Int = this.count

        // An id that is not in the list gives a negative index and leaves the list unchanged.
        if (index < 0)
            return

        if (count > index) {
            removeAt(index)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(ownerId: Int, typeId: Int, preloaded: VkPaginationList<Document>?): TypedDocumentsListFragment {
            val fragment = TypedDocumentsListFragment()
            val args = Bundle()
            args.putInt(NavigationArgs.OWNER_ID_KEY, ownerId)
            args.putInt(NavigationArgs.TYPE_ID_KEY, typeId)
            if (preloaded != null)
                args.putParcelable("preloaded", preloaded)
            fragment.arguments = args
            return fragment
        }
    }
}
