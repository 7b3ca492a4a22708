/*
 * Hosts a people search screen where typed or voice queries and a parameters dialog drive a
 * paginated list of users, and tapping a user returns that profile to the calling activity. Query
 * text is debounced and fed to updateQuery, while parameter changes arrive as ParamsState events
 * on the global EventBus. Both paths cancel the pending load and reload the Paginator, which calls
 * loadFirstPage and loadNext to build SearchRestorePeople requests with the stored access token.
 * onNewData appends each page to the adapter, and updateEmptyState toggles the bottom parameters
 * bar. Rx subscriptions are released on destroy through disposeOnDestroy.
 */
package com.vk.search.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.api.search.SearchRestorePeople
import com.vk.common.base.Measurable
import com.vk.common.fragment.BaseFragment
import com.vk.core.util.KeyboardUtils
import com.vk.core.util.Screen
import com.vk.core.util.ToastUtils
import com.vk.core.view.AppBarShadowView
import com.vk.core.view.ModernSearchView
import com.vk.core.widget.ViewFader
import com.vk.dto.discover.search.SearchRestoreUserItem
import com.vk.extensions.find
import com.vk.extensions.findViewByIdWithClick
import com.vk.lists.AbstractPaginatedView
import com.vk.lists.ItemListAdapter
import com.vk.lists.Paginator
import com.vk.lists.RecyclerPaginatedView
import com.vk.navigation.FragmentLauncher
import com.vk.rxbinding.EventBus
import com.vk.search.FadeDialog
import com.vk.search.PeopleSearchParams
import com.vk.search.holder.RestoreUserHolder
import com.vk.search.view.PeopleSearchView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import sova.x.R
import sova.x.UserProfile
import sova.x.data.VKList
import sova.app.utils.PickerResultParser
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

/**
 * Acts as its own page loader for the Paginator built in onCreateView, so the paginator drives
 * every search request.
 */
class RestoreSearchFragment : BaseFragment(), Paginator.PageLoader<VKList<Measurable>> {

    private var searchView: ModernSearchView? = null
    private var resultsView: RecyclerPaginatedView? = null
    private var bottomParametersView: View? = null
    private var subtitleView: TextView? = null
    private var closeButton: View? = null
    private var placeholderView: ViewFader? = null

    /**
     * Assigned in onCreateView; updateQuery, onNewData and the params bus subscription all call
     * into it.
     */
    private lateinit var adapter: SearchResultsAdapter

    /**
     * Built and bound to resultsView in onCreateView and null before that, hence the safe calls on
     * reload.
     */
    private var paginator: Paginator? = null
    /**
     * Holds the latest page subscription from onNewData; it is disposed before each reload so a
     * stale page is not appended after the list resets.
     */
    private var loadSubscription: Disposable? = null

    /**
     * Current query text, starting empty; updateQuery reloads only when new text differs from it.
     */
    private var query = ""
    /**
     * SearchParamsConsumer and the onCreate subscription copy incoming params into this object,
     * while the params dialog receives only a copy of it.
     */
    internal val searchParams = PeopleSearchParams()

    /**
     * Read from the arguments in onCreate, defaulting to empty, and sent as access_token on every
     * search request.
     */
    private lateinit var accessToken: String

    /**
     * Voice search results come back here: PickerResultParser turns the activity result into text,
     * and only a non-empty result replaces the query.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val query = PickerResultParser.parseResult(requestCode, resultCode, data)
        if (query?.isNotEmpty() == true) {
            searchView?.setQuery(query)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        accessToken = arguments.getString(ACCESS_TOKEN_KEY, "")

        // Applies every ParamsState from the bus (dialog, close button, back press) to
        // searchParams and the bottom bar; only events with notifyChanges also reset the adapter,
        // drop the running load and reload.
        val subscription = EventBus.instance.observe()
                .filter(ParamsEventFilterReset)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Any> { updated ->

                    searchParams.copyFrom((updated as PeopleSearchView.ParamsState).params)

                    // describe() supplies the subtitle text; the bar is hidden when the params are
                    // empty.
                    updateEmptyState(searchParams.describe(), searchParams.isEmpty())

                    if (updated.notifyChanges) {
                        adapter.onRetry()
                        loadSubscription?.dispose()
                        paginator?.reload()
                    }
                })
        subscription.disposeOnDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.recover_search, container, false)

        val appBar = root.find<View>(R.id.app_bar_layout)
        val shadowView = root.find<AppBarShadowView>(R.id.shadow)
        // The listener holds both views only through weak references while it stays registered on
        // the tree observer.
        appBar.viewTreeObserver.addOnGlobalLayoutListener(AppBarLayoutListener(WeakReference(shadowView), WeakReference(appBar)))

        resultsView = root.find(R.id.rv_search)
        resultsView!!.let { view ->
            view.setLayoutType(AbstractPaginatedView.LayoutType.LINEAR).build()

            adapter = SearchResultsAdapter()
            view.setAdapter(adapter)
            // An 8dp top and bottom padding matches the empty-params padding in updateEmptyState;
            // the bottom grows to 64dp while the parameters bar shows.
            view.recyclerView.setPadding(0, Screen.dp(8), 0, Screen.dp(8))
            view.recyclerView?.clipToPadding = false
            view.recyclerView?.addOnScrollListener(ScrollListener())

            // The page size of 30 is what loadNext sends as the request count through
            // page.pageSize.
            paginator = Paginator.builder(this).setPageSize(30).setReloadDelay(300).buildAndBind(view)
        }

        searchView = root.find(R.id.search)
        searchView!!.let { searchView ->
            searchView.setParamsButtonsEnabled(true, !searchParams.isEmpty())
            searchView.setBackAndVoiceListeners({
                activity?.onBackPressed()
            }, {
                if (PickerResultParser.isVoiceSearchAvailable()) {
                    PickerResultParser.startVoiceSearch(this)
                } else {
                    ToastUtils.showToast(R.string.voice_search_unavailable)
                }
            })
            searchView.setParamsClickListener {
                showParamsDialog()
            }
            searchView.showKeyboard()
            // Text changes are debounced by 200 ms, so quickly typing "abc" yields one updateQuery
            // call with "abc" instead of three reloads.
            searchView.queryChanges()
                    .debounce(200, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(QueryMapper)
                    .subscribe(Consumer<String> { updateQuery(it) })
                    .let(this::disposeOnDestroy)
            // Dragging the list posts a ScrollEvent from ScrollListener, and this subscription
            // closes the keyboard in response.
            val hideKeyboardSubscription = EventBus.instance.observe()
                    .filter(ScrollEventFilter)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(HideKeyboardConsumer(searchView))
            hideKeyboardSubscription.disposeOnDestroy()
            // Keeps searchParams and the params button state in step with every ParamsState,
            // alongside the onCreate subscription.
            val paramsSubscription = EventBus.instance.observe()
                    .filter(ParamsEventFilter)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(SearchParamsConsumer(this, searchView))
            paramsSubscription.disposeOnDestroy()
        }

        bottomParametersView = root.findViewByIdWithClick(R.id.ll_bottom_parameters_container) { showParamsDialog() }
        // Close resets the params and broadcasts them with notifyChanges true so results reload;
        // the bar is also hidden directly here.
        closeButton = root.findViewByIdWithClick(R.id.iv_close) {
            searchParams.reset()
            EventBus.instance.post(PeopleSearchView.ParamsState(searchParams, true))
            updateEmptyState(null, true)
        }
        subtitleView = root.find(R.id.tv_subtitle)

        // The bar stays hidden until updateEmptyState fades it in for non-empty params, after
        // which ViewFader animates its visibility.
        bottomParametersView?.visibility = View.GONE
        placeholderView = ViewFader(bottomParametersView)

        KeyboardUtils.setup(activity)

        return root
    }

    /**
     * The first page is just loadNext at offset 0; pageIsClean is not consulted.
     */
    override fun loadFirstPage(page: Paginator, pageIsClean: Boolean): Observable<VKList<Measurable>> {
        return loadNext(0, page)
    }

    /**
     * Each request is built from the current query, page size, offset and searchParams, so a
     * reload after updateQuery or a params change uses the new values.
     */
    override fun loadNext(offset: Int, page: Paginator): Observable<VKList<Measurable>> {
        return SearchRestorePeople(query, page.pageSize, offset, searchParams)
                .param("access_token", accessToken)
                .toObservable()
    }

    /**
     * The Paginator calls this once per page; clean pages scroll the list to the top before
     * appending, the reported total is handed to the paginator, and errors go to ErrorLogger.
     */
    override fun onNewData(observable: Observable<VKList<Measurable>>, clean: Boolean, paginator: Paginator) {
        val subscription = observable.subscribe(Consumer<VKList<Measurable>> { searchResults ->
            if (clean) {
                scrollToTop()
            }
            adapter.addItems(searchResults)
            paginator.setTotalCount(searchResults.total)
        }, ErrorLogger)

        subscription.disposeOnDestroy()
        // Stored so that updateQuery and params reloads can dispose it; only the latest load is
        // tracked.
        loadSubscription = subscription
    }

    // Clears the search parameters first, then the query
    override fun onBackPressed(): Boolean {
        if (!searchParams.isEmpty()) {
            searchParams.reset()
            if (!searchView?.query.isNullOrEmpty()) {
                searchView?.setQuery("")
                EventBus.instance.post(PeopleSearchView.ParamsState(searchParams, false))
            } else {
                EventBus.instance.post(PeopleSearchView.ParamsState(searchParams, true))
            }
            return true
        } else if (!searchView?.query.isNullOrEmpty()) {
            searchView?.setQuery("")
            return true
        }
        return false
    }

    override fun onDestroyView() {
        // Drops the search view so later callbacks such as onActivityResult or onBackPressed find
        // null and skip it.
        searchView = null
        super.onDestroyView()
    }

    /**
     * Ignores a repeat of the current text; a real change resets the adapter through onRetry,
     * disposes the in-flight page and reloads the paginator.
     */
    private fun updateQuery(s: String) {
        if (query != s) {
            query = s

            adapter.onRetry()

            loadSubscription?.dispose()
            paginator?.reload()
        }
    }

    /**
     * With empty params the bar fades out and the bottom padding returns to 8dp; otherwise the
     * subtitle is set, the bar fades in and the bottom padding grows to 64dp to clear the bar.
     */
    private fun updateEmptyState(subtitle: String?, isEmpty: Boolean) =
            if (isEmpty) {
                placeholderView?.fadeOut(true)
                resultsView?.recyclerView?.setPadding(0, Screen.dp(8), 0, Screen.dp(8))
            } else {
                subtitleView?.text = subtitle
                placeholderView?.fadeIn()
                resultsView?.recyclerView?.setPadding(0, Screen.dp(8), 0, Screen.dp(64))
            }

    private fun scrollToTop() = resultsView?.recyclerView?.scrollToPosition(0)

    private fun showParamsDialog() {
        searchView?.hideKeyboard()
        // The dialog gets a copy, so its edits do not change searchParams directly.
        FadeDialog(activity, PeopleSearchView(searchParams.copy(), activity)).show()
    }

    /**
     * Returns the chosen profile to the caller under the "user_profile" extra with RESULT_OK and
     * closes the activity.
     */
    private fun handleUserProfileClick(profile: UserProfile) {
        val data = Intent().putExtra("user_profile", profile as Parcelable)
        activity.setResult(Activity.RESULT_OK, data)
        activity?.finish()
    }

    /**
     * Holds Measurable items but builds only RestoreUserHolder rows.
     */
    private inner class SearchResultsAdapter : ItemListAdapter<Measurable, RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            when (viewType) {
                // View type 0 is the only supported one; any other value throws.
                0 -> return RestoreUserHolder(parent) { handleUserProfileClick(it) }
                else -> throw IllegalStateException("Unsupported view type")
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = getItem(position)
            when {
                // Items bound to a RestoreUserHolder are cast to SearchRestoreUserItem to get the
                // user; holders of any other type are skipped.
                holder is RestoreUserHolder -> holder.setItem((item as SearchRestoreUserItem).getUser())
            }
        }

        override fun getItemViewType(position: Int): Int {
            // The view type is the item's getSize() value, so only items reporting 0 can be shown
            // without the exception above.
            return getItem(position).getSize()
        }
    }

    /**
     * Puts the access token into the fragment's arguments, where onCreate reads it.
     */
    class Builder(accessToken: String) : FragmentLauncher(RestoreSearchFragment::class.java) {
        init {
            args.putString(ACCESS_TOKEN_KEY, accessToken)
        }
    }

    /**
     * Marker event posted by ScrollListener and matched by ScrollEventFilter.
     */
    class ScrollEvent

    companion object {
        /**
         * Argument key shared by Builder and onCreate.
         */
        private const val ACCESS_TOKEN_KEY = "access_token"
    }
}
