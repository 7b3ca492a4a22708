/*
 * Runs a paginated search whose filters live in a params object of type T, and shows a bottom bar
 * that describes those filters. The Paginator built in createPresenter pulls pages through
 * loadFirstPage and the subclass's loadNext. onNewData subscribes to each page and appends it to
 * the SearchAdapter. Tapping the bottom bar posts an event to open the parameter screen. Its close
 * button resets params, posts createHeaderData and hides the bar through updateStatus.
 */
package com.vk.search.fragment

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.common.base.Measurable
import com.vk.common.widget.HeaderHolder
import com.vk.core.util.Screen
import com.vk.core.widget.ViewFader
import com.vk.extensions.findViewByIdWithClick
import com.vk.lists.DelegatingAdapter
import com.vk.lists.Paginator
import com.vk.lists.RecyclerPaginatedView
import com.vk.rxbinding.EventBus
import com.vk.search.SearchParams
import com.vk.search.adapter.SearchAdapter
import com.vk.search.holder.HorizontalListHolder
import com.vk.search.holder.LinkHolder
import com.vk.search.holder.ProfileSearchHolder
import com.vk.search.holder.SuggestionHolder
import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import sova.x.R
import sova.x.UserProfile
import sova.x.data.VKList
import sova.app.utils.L

/**
 * Base for searches driven by a parameter set of type T. It feeds a paginated list through
 * Paginator and shows a bottom bar summarising the active parameters.
 */
abstract class ParameterizedSearchFragment<T : SearchParams> : BaseSearchFragment<SearchAdapter>(), Paginator.PageLoader<VKList<Measurable>> {
    /**
     * Returns the inner adapter, which registers the two header delegates and builds the item
     * holders.
     */
    override fun createAdapter(): SearchAdapter {
        return ParameterizedSearchAdapter()
    }

    private var searchSubscription: Disposable? = null
    /**
     * Built by createParams during base-class construction, before any subclass constructor body
     * runs, so overrides of createParams cannot rely on subclass fields being set yet.
     */
    val params: T = createParams()
    private var bottomParametersContainer: View? = null
    private var subtitleView: TextView? = null
    private var closeView: View? = null

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_parametrized_search, null)!!
        paginatedView = rootView.findViewByIdWithClick<RecyclerPaginatedView>(R.id.rv_search)
        setupPaginatedView(paginatedView!!)
        bottomParametersContainer = rootView.findViewByIdWithClick<View>(R.id.ll_bottom_parameters_container) {
            // Any tap on the bar posts a ShowParamsEvent rather than changing params here.
            EventBus.instance.post(DiscoverSearchFragment.ShowParamsEvent())
        }
        closeView = rootView.findViewByIdWithClick<View>(R.id.iv_close) {
            // Order matters: params is reset first so createHeaderData posts the cleared values,
            // then the bar fades out and the bottom padding drops back to 8dp.
            params.reset()
            EventBus.instance.post(createHeaderData())
            updateStatus(null, true)
        }
        subtitleView = rootView.findViewByIdWithClick(R.id.tv_subtitle)
        // Starts hidden; within this class only updateStatus with empty false fades it back in.
        bottomParametersContainer?.visibility = View.GONE
        bottomContainerHelper = ViewFader(bottomParametersContainer)

        return rootView
    }

    /**
     * Null until onCreateView runs, so calls to updateStatus before the view exists change neither
     * the bar nor the padding.
     */
    private var bottomContainerHelper: ViewFader? = null

    override fun loadFirstPage(paginator: Paginator, wasReloadOperation: Boolean): Observable<VKList<Measurable>> {
        // The first page always starts at offset 0. The adapter is cleared in doOnNext, when the
        // response arrives rather than when the request starts, so old results stay on screen
        // until new ones replace them.
        val observable = loadNext(0, paginator)
        return observable.doOnNext {
            getAdapter().clear()
        }
    }

    override fun onNewData(observable: Observable<VKList<Measurable>>, isFirstRequest: Boolean, paginator: Paginator) {
        // Each page's subscription overwrites the stored one, so reload can dispose only the
        // latest request; every subscription is also tied to the fragment's destruction. Errors
        // are only logged and leave the list unchanged.
        searchSubscription = observable.subscribe({ response ->
            if (isFirstRequest) {
                onCleared()
            }
            getAdapter().addItems(response)
            paginator.setTotalCount(response.total)
        }, { L.e(it) })
        searchSubscription!!.disposeOnDestroy()
    }

    abstract fun createParams(): T

    override fun reload() {
        // Disposing first drops a pending page, so its items are not appended after the paginator
        // restarts.
        searchSubscription?.dispose()
        listPresenter?.reload()
    }

    override fun createPresenter(recycler: RecyclerPaginatedView): Paginator {
        // The page size of 30 is what subclasses read as paginator.pageSize when building each
        // request.
        return Paginator.builder(this)
                .setPageSize(30)
                .setReloadDelay(300)
                .buildAndBind(recycler)
    }

    abstract fun createHeaderData(): Any

    /** Hides the bottom parameters bar when no parameters are set, otherwise shows it with the given text. */
    protected fun updateStatus(statusText: String?, empty: Boolean) {
        if (empty) {
            bottomContainerHelper?.fadeOut(true)
            // With no bar, the list gets 8dp at top and bottom. When the bar is shown, the bottom
            // padding grows to 64dp to leave room for it.
            paginatedView?.recyclerView?.setPadding(0, Screen.dp(8), 0, Screen.dp(8))
        } else {
            subtitleView?.text = statusText
            bottomContainerHelper?.fadeIn()
            paginatedView?.recyclerView?.setPadding(0, Screen.dp(8), 0, Screen.dp(64))
        }
    }

    /**
     * Inner so it can reach the fragment's activity; activity!! throws if the adapter is built
     * while the fragment has no activity.
     */
    inner class ParameterizedSearchAdapter : SearchAdapter() {
        init {
            addDelegate(ImportantHeaderHandler(activity!!))
            addDelegate(RecommendationsHeaderHandler(activity!!))
        }

        override fun createItemHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
            // Maps SearchAdapter view types to holders; any other view type yields null.
            if (viewType == SearchAdapter.getProfileType()) {
                // Taps on a single profile and on a profile inside the horizontal list both end in
                // addRecentProfile, which posts a ProfileEvent.
                return ProfileSearchHolder(this, parent) { addRecentProfile(it) }
            }
            if (viewType == SearchAdapter.getProfileListType()) {
                return HorizontalListHolder(parent) { addRecentProfile(it) }
            }
            if (viewType == SearchAdapter.getLinkType()) {
                return LinkHolder(parent)
            }
            if (viewType == SearchAdapter.getSuggestType()) {
                return SuggestionHolder(parent)
            }
            return null
        }

        private fun addRecentProfile(it: UserProfile) {
            EventBus.instance.post(AllSearchFragment.ProfileEvent(it))
        }
    }

    class ImportantHeaderHandler(context: Context) : DelegatingAdapter.AdapterDelegate<Measurable> {
        private val headerText: String = context.getString(R.string.discover_search_important)

        override fun createViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            return HeaderHolder(parent, 0, R.layout.search_header_holder)
        }

        /**
         * Adds the important header before the list only when the first item's size equals the
         * profile-list view type value; a null first item gives false.
         */
        override fun matchesFirst(item: Measurable?): Boolean {
            val first = item
            return first?.size == SearchAdapter.getProfileListType()
        }

        override fun getViewType(): Int {
            return SearchAdapter.getSuggestHeaderType()
        }

        override fun bindViewHolder(holder: RecyclerView.ViewHolder?) {
            (holder as HeaderHolder).bindText(headerText)
        }

        /**
         * This header is never inserted between items or after the last one.
         */
        override fun matchesAt(item: Measurable?, nextItem: Measurable?, at: Int, overallItemCount: Int): Boolean = false

        override fun matchesLast(item: Measurable?): Boolean {
            return false
        }
    }

    class RecommendationsHeaderHandler(context: Context) : DelegatingAdapter.AdapterDelegate<Measurable> {
        private val headerText = context.getString(R.string.discover_search_recommendations)

        override fun createViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            return HeaderHolder(parent, 0, R.layout.search_header_holder)
        }

        /**
         * Inserts the recommendations header between two items when the current item's size equals
         * the profile-list type and the next item's size equals the profile type. If either item
         * is null, it returns false.
         */
        override fun matchesAt(item: Measurable?, nextItem: Measurable?, at: Int, overallItemCount: Int): Boolean {
            val first = item
            val second = nextItem
            if (first != null && second != null) {
                return first.size == SearchAdapter.getProfileListType() && second.size == SearchAdapter.getProfileType()
            }
            return false
        }

        /**
         * Both header handlers share this view type and the same layout and differ only in their
         * text.
         */
        override fun getViewType(): Int {
            return SearchAdapter.getSuggestHeaderType()
        }

        override fun bindViewHolder(holder: RecyclerView.ViewHolder?) {
            (holder as HeaderHolder).bindText(headerText)
        }

        override fun matchesFirst(item: Measurable?): Boolean {
            return false
        }

        override fun matchesLast(item: Measurable?): Boolean {
            return false
        }
    }
}
