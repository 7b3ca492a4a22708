/*
 * Shows the Discover grid: a paginated RecyclerView fed by DiscoverData, with items mirrored into
 * a DiscoverItemsContainer that is saved under "discover_cache" after every change. Tapping an
 * item sets the container's current item and opens DiscoverFeedFragment for result; on return the
 * fragment reloads the container from the cache and resumes paging and scroll position from it.
 * Lifecycle and hidden-state callbacks keep MediaFocusManager ownership, item view-time tracking,
 * AppUseTime sections and the Discover badge in step with whether the grid is visible. A broadcast
 * receiver, registered on the application context for the fragment's whole life, patches like
 * state in place when a post is updated elsewhere.
 */
package com.vk.discover

import android.app.Fragment
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.vk.api.discover.DiscoverMarkAsViewed
import com.vk.articles.webcache.WebCacheScrollHelper
import com.vk.common.RecyclerItemBinder
import com.vk.common.cache.CacheManager
import com.vk.common.fragment.BaseFragment
import com.vk.core.util.AppContextHolder
import com.vk.core.util.ContextUtils
import com.vk.core.util.Dismissible
import com.vk.core.util.Screen
import com.vk.core.view.ModernSearchView
import com.vk.discover.holders.DiscoverMediaHolder
import com.vk.discover.holders.DiscoverPostHolder
import com.vk.dto.account.experiment.Experiment
import com.vk.dto.discover.DiscoverIntent
import com.vk.dto.discover.DiscoverItem
import com.vk.extensions.find
import com.vk.extensions.findViewByIdWithClick
import com.vk.extensions.isClickLocked
import com.vk.extensions.toPx
import com.vk.friends.recommendations.FriendsRecommendationsFragment
import com.vk.hints.HintsManager
import com.vk.imageloader.ImageLoader
import com.vk.lists.AbstractPaginatedView
import com.vk.lists.RecyclerPaginatedView
import com.vk.lists.Paginator
import com.vk.lists.PageRequestListener
import com.vk.navigation.FragmentLauncher
import com.vk.navigation.NavigationDelegateActivity
import com.vk.navigation.Reloadable
import com.vk.search.fragment.DiscoverSearchFragment
import com.vk.stats.AppUseTime
import com.vk.stats.StatsSectionNames
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import sova.x.Counters
import sova.x.NewsEntry
import sova.x.R
import sova.x.ViewUtils
import sova.x.data.VKList
import sova.x.data.StatsTracker
import sova.x.fragments.NewsItemCallback
import sova.app.utils.L
import sova.media.MediaFocusManager
import sova.x.auth.AuthSession

/**
 * Acts as its own pagination source, item click target, media click listener and news item
 * callback, so the adapter and paginator call back into this one object.
 */
class DiscoverFragment :
    BaseFragment(),
    View.OnLayoutChangeListener,
    RecyclerItemBinder.RecyclerItemListener,
    DiscoverMediaHolder.MediaClickListener,
    Paginator.PaginationCallbacks<VKList<DiscoverItem>>,
    Reloadable,
    NewsItemCallback
{

    // region <Variables>
    private       var paginator         : Paginator?                = null
    // Kept so the previous decoration can be removed before a new one is added after a
    // configuration change.
    private       var itemDecoration    : DiscoverItemDecoration?   = null
    private       var searchView        : ModernSearchView?         = null
    private       var paginatedView     : RecyclerPaginatedView?    = null
    // Rebuilt with each view in onCreateView and nulled in onDestroyView; fed from scroll and
    // layout-change events.
    private       var visibilityTracker : ItemViewTimeTracker?      = null
    private       var counterView       : TextView?                 = null
    // Obtained per activity in onCreate; kept across view recreation and nulled only in onDestroy.
    private       var mediaManager      : MediaFocusManager?        = null
    // Created in onCreate and reused for each new RecyclerView, so onCreateView depends on
    // onCreate having run first.
    private       var scrollListener    : RecyclerView.OnScrollListener?        = null
    private       var viewTracker       : WebCacheScrollHelper?     = null

    // Holds the hint bubble from onStart, not a progress dialog; dismissed in onStop and on
    // configuration change.
    private       var progressDialog   : Dismissible? = null
    // One toast is reused so repeated messages replace each other instead of queueing.
    private       var toast        : Toast? = null


    // Shared state: handed to DiscoverFeedFragment, written to "discover_cache", and swapped for
    // the cached copy when the feed returns.
    private       var itemsContainer   : DiscoverItemsContainer  = DiscoverItemsContainer()

    // The design version is fixed the first time the adapter is touched, which is in onCreate, so
    // an experiment change later does not restyle this fragment.
    private val adapter by lazy {
        DiscoverAdapter(
                this,
                DiscoverUiConfig(
                    if(AuthSession.current().experiments.containsType(Experiment.Type.DISCOVER_DESIGN_2)) DiscoverUiConfig.DesignVersion.V_2 else DiscoverUiConfig.DesignVersion.V_1
                ),
                this
        )
    }

    // Each item's span width comes from its layout params; an item whose spanWidth equals
    // DiscoverLayoutParams.DEFAULT_SPAN_WIDTH fills a whole row of the grid.
    private val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            return (adapter.getItem(position) as DiscoverItem).layoutParams.spanWidth
        }
    }

    // endregion

    private fun scrollToCurrentItem() {
        val items = (itemsContainer.items)
        // indexOf returns -1 when current is null or no longer in the list, and then no scroll
        // happens.
        val pos = items.indexOf(itemsContainer.current)
        if (pos >= 0) {
            paginatedView?.recyclerView?.scrollToPosition(pos)
        }
    }

    // region <Lifecycle>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Autoplay is turned off before the manager is fetched.
        MediaFocusManager.setAutoPlay(false)
        mediaManager = MediaFocusManager.get(activity)
        mediaManager?.addOwner(adapter)
        scrollListener = MediaFocusManager.ScrollListener(mediaManager)
        // The adapter supplies the URLs the helper works with while the list scrolls.
        viewTracker = WebCacheScrollHelper(6).apply {
            setUrlSource(adapter)
        }

        AppContextHolder.appContext.let {
            // Registered on the application context with a permission, so only senders holding
            // "sova.x.permission.ACCESS_DATA" are delivered; it outlives the view and is removed
            // in onDestroy.
            it.registerReceiver(
                    postUpdateReceiver,
                    IntentFilter().apply { addAction("com.vkontakte.android.POST_UPDATED") },
                    "sova.x.permission.ACCESS_DATA",
                    null
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        mediaManager = null
        scrollListener = null

        // cleanup
        try {
            // unregisterReceiver throws if the receiver is not registered; the exception is only
            // logged so destruction continues.
            AppContextHolder.appContext.unregisterReceiver(postUpdateReceiver)
        }
        catch (ex: Exception) {
            L.d(ex)
        }
    }

    override fun onPause() {
        super.onPause()
        // The view-time flush and section close run only when visible, because onHiddenChanged
        // already did both when the fragment was hidden.
        mediaManager?.unregister(hashCode())
        if (!isHidden) {
            visibilityTracker?.flushTracking()
            AppUseTime.closeSection(AppUseTime.Section.discover)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            mediaManager?.setSuspended(hashCode(), true)
        }
        else {
            // Re-registers this fragment as media owner and reattaches the list, mirroring
            // onResume for the show-after-hide path.
            mediaManager?.apply {
                registerOwner(navigationSection, this@DiscoverFragment.hashCode())
                addOwner(adapter)
                setSuspended(this@DiscoverFragment.hashCode(), false)
                paginatedView?.recyclerView?.let { view ->
                    attach(view)
                }
            }
        }
        if (hidden) {
            visibilityTracker?.flushTracking()
            AppUseTime.closeSection(AppUseTime.Section.discover)
        }
        else {
            refreshCounters()
            visibilityTracker?.trackVisibleItems()
            AppUseTime.openSection(AppUseTime.Section.discover)
            // Stale data is dropped on return: scroll up, empty the adapter and container, then
            // reload the first page.
            if(isCacheExpired) {
                scrollToTop(false)
                adapter.clear()
                itemsContainer.clear()
                paginator?.reload()
            }
        }
    }

    val isCacheExpired : Boolean
        get() {
            // Example: with loadTime 10 minutes ago and cacheLifetime 5 minutes the difference
            // exceeds the lifetime and the cache is expired.
            return System.currentTimeMillis() - itemsContainer.loadTime > AuthSession.current().cacheLifetime
        }

    override fun onStart() {
        super.onStart()
        if (!isHidden) {
            if (HintsManager.hasHint("discover:add_friends")) {
                val anchor = view?.find<ImageView>(R.id.iv_friends_search)
                if (anchor != null) {
                    // The bubble needs the anchor's on-screen rect, which is only valid after
                    // layout, so it is built in the first pre-draw pass.
                    anchor.getViewTreeObserver()?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            // Removed at once so the bubble is built a single time; returning true
                            // lets the frame draw.
                            anchor.getViewTreeObserver().removeOnPreDrawListener(this)
                            val absPos = Rect()
                            anchor.getGlobalVisibleRect(absPos)
                            progressDialog = HintsManager.InfoBubbleBuilder("discover:add_friends", absPos)
                                    .setClickListener(View.OnClickListener {
                                        val f = FragmentLauncher(FriendsRecommendationsFragment::class.java)
                                        f.startNow(activity)
                                    })
                                    .build(ContextUtils.findActivityOrNull(anchor.getContext())!!)
                            return true
                        }
                    })
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        progressDialog?.dismiss()
    }

    override fun onResume() {
        super.onResume()
        if (!isHidden) {
            // Media focus is registered only while visible; onPause unregisters it by the same
            // hashCode.
            mediaManager?.apply {
                registerOwner(navigationSection, this@DiscoverFragment.hashCode())
                addOwner(adapter)
                register(this@DiscoverFragment.hashCode())
                paginatedView?.recyclerView?.let { attach(it) }
            }
        }
        if (!isHidden) {
            refreshCounters()
        }

        if (!isHidden) {
            visibilityTracker?.trackVisibleItems()
            AppUseTime.openSection(AppUseTime.Section.discover)
        }
        val counter = Counters.getFriendsRecommendations()
        // The friends-recommendations badge is given null text when the count is zero or below.
        ViewUtils.setText(counterView, if (counter > 0) "$counter" else null, true)
    }

    private val navigationSection : Int get() {
        val act = activity
        // Falls back to 0 when the host is not a NavigationDelegateActivity.
        return if (act is NavigationDelegateActivity) act.getNavigator().currentTab() else 0
    }
    // endregion

    // region <Item callbacks>
    override fun onItemClick(item: DiscoverItem, context: Context) {
        // Skipped while isClickLocked is set; otherwise the tapped item becomes current so the
        // feed opens at it, and request code 1024 routes the result to onActivityResult.
        if (!isClickLocked) {
            itemsContainer.current = item
            DiscoverFeedFragment.DiscoverFeedBuilder(
                    itemsContainer,
                    StatsSectionNames.discover
            ).startFragmentForResult(this, 1024)
        }
    }

    override fun onHidden() {
        // Persists the container so DiscoverFeedFragment and the later result read the same state;
        // also called after removals and like updates.
        CacheManager.put<DiscoverItemsContainer>("discover_cache", listOf(itemsContainer))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == 1024) {
            // State comes back from "discover_cache", not from data. An empty list leaves the grid
            // unchanged. Otherwise the first container replaces local state, paging resumes from
            // its nextFrom, and the list scrolls to its current item.
            // The cache answers on its own thread; the grid takes the page on the main thread.
            CacheManager.load<DiscoverItemsContainer>("discover_cache")
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { list ->
                        list.firstOrNull()?.let { container ->
                            trackOpen(container.current, "discover_full")
                            // From here on, paging appends into the returned container, not the
                            // one handed to the feed.
                            itemsContainer = container
                            // Paging continues after the last page the feed fragment loaded, not
                            // after the grid's own last page.
                            paginator?.setNextFrom(itemsContainer.nextFrom)
                            adapter.setItems(itemsContainer.items)
                            adapter.notifyDataSetChanged()
                            scrollToCurrentItem()
                        }
                    }
        }
    }
    // endregion

    // region <Fragment>
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val ret = inflater.inflate(R.layout.discover_fragment, container, false)

        ret.findViewByIdWithClick<View>(R.id.iv_friends_search) {
            val f = FragmentLauncher(FriendsRecommendationsFragment::class.java)
            f.startNow(activity)
        }

        // paginated view
        val recycle = ret.find<RecyclerPaginatedView>(R.id.recycle)
        paginatedView = recycle
        // A grid whose per-item spans come from spanSizeLookup.
        recycle.setLayoutType(AbstractPaginatedView.LayoutType.GRID)
                .setSpanWidth(DiscoverLayoutParams.DEFAULT_SPAN_WIDTH)
                .setSpanSizeLookup(spanSizeLookup)
                .build()
        recycle.setAdapter(adapter)

        // Pages of 20 items; near the end of the list (prefetch distance 4) the listener below
        // warms the image cache.
        paginator = Paginator.builder(this)
                .setPageSize(20)
                .setPrefetchDistance(4)
                .setPageRequestListener(object: PageRequestListener {
                    override fun requestPage(position : Int) {
                        val item = adapter.getItem(position)
                        if(item != null) {
                            // Items without a cover size are skipped, so only items with covers
                            // are prefetched.
                            val size = DiscoverLayoutParams.getCoverSize(
                                    resources.displayMetrics,
                                    item
                            ) ?: return
                            size.getUrl()?.let {
                                ImageLoader.prefetch(it)
                            }
                        }
                    }
                })
                .buildAndBind(recycle)
        updateItemDecoration(recycle.recyclerView)
        // The non-null assertion relies on onCreate having created the listener; onDestroy clears
        // it only after the view is gone.
        recycle.recyclerView.addOnScrollListener(scrollListener!!)
        // Adds an 8 dp bottom padding; with clipToPadding off the last row scrolls through it
        // instead of being cut.
        recycle.recyclerView.setPadding(recycle.recyclerView.paddingLeft
            ,0
            ,recycle.recyclerView.paddingRight
            ,resources.toPx(8F))
        recycle.recyclerView.clipToPadding = false

        visibilityTracker = ItemViewTimeTracker(recycle.recyclerView, this)
        recycle.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv : RecyclerView, dx : Int, dy : Int) {
                super.onScrolled(rv, dx, dy)
                visibilityTracker?.trackVisibleItems()
            }
        })
        // Layout changes also count as visibility changes, so items shown without scrolling are
        // tracked.
        recycle.recyclerView.addOnLayoutChangeListener(this@DiscoverFragment)

        // search view
        searchView = ret.findViewByIdWithClick<ModernSearchView>(R.id.search_view) {
            val builder = DiscoverSearchFragment.IntentBuilder()
            builder.startNow(activity)
        }
        searchView?.setStaticMode {
            val builder = DiscoverSearchFragment.IntentBuilder().withVoiceSearch()
            builder.startNow(activity)
        }

        counterView = ret.findViewById(R.id.counter)

        return ret
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Screen width changes on rotation, so the side padding is recomputed; the hint bubble is
        // dismissed because its anchor rect is stale.
        updateItemDecoration(paginatedView?.recyclerView)
        progressDialog?.dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Attached per view here and detached in onDestroyView.
        paginatedView?.recyclerView?.let { viewTracker?.attach(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        paginatedView?.recyclerView?.let { viewTracker?.detach(it) }

        searchView = null
        // The paginator is bound to this view, so it is destroyed with it and rebuilt in
        // onCreateView.
        paginator?.destroy()
        paginator = null
        itemDecoration = null
        // Must run before paginatedView is nulled, since the listener is removed through that
        // reference.
        paginatedView?.recyclerView?.removeOnScrollListener(scrollListener!!)
        paginatedView = null
        visibilityTracker = null
        counterView = null
    }
    // endregion

    // region <Implementation>
    private fun updateItemDecoration(rv: RecyclerView?) {
        if (rv == null) return

        // Removing the old decoration first keeps offsets from being applied twice.
        itemDecoration?.let { rv.removeItemDecoration(it) }

        val isWide = Screen.isTablet(rv.context)
        // on tablets the side padding centers the content, but is at least 16
        val minContentPadding = if (isWide) me.brasavel.appkit.utils.Dimens.dp(
                Math.max(16, (resources.configuration.screenWidthDp - 924) / 2).toFloat()
        ) else 0

        itemDecoration =
            DiscoverItemDecoration(adapter, resources, minContentPadding)
        rv.addItemDecoration(itemDecoration!!)
    }

    private fun refreshCounters() {
        // Only calls the server when a badge is shown; on success ContainerResetAction zeroes it
        // and reloads counters, errors are only logged.
        if (Counters.getMenuDiscoverBadge() != 0) {
            DiscoverMarkAsViewed().toUiObservable().subscribe(ContainerResetAction, LoadErrorLogger)
        }
    }

    override fun reload() {
        // Animated because it is triggered by the user, unlike the expiry reset in
        // onHiddenChanged.
        scrollToTop(true)
    }

    private fun scrollToTop(animate: Boolean) {
        adapter.reload()

        // Expanding the app bar brings the search header back along with the first row.
        view?.find<AppBarLayout>(R.id.app_bar_layout)?.setExpanded(true, animate)

        paginatedView?.recyclerView?.scrollToPosition(0)
    }
    // endregion

    // region <ItemEventListener>
    override fun onItemEvent(context: Any, event: Long) {
        (context as? DiscoverItem)?.let { item ->
            val code = item.trackCode
            // Only items carrying a post send an event; the Long event code is narrowed with
            // toInt.
            item.post?.let { post ->
                StatsTracker.getInstance().events.sendPostEvent(
                        StatsSectionNames.discover,
                        code,
                        post.ownerId,
                        post.postId,
                        event.toInt()
                )
            }
        }
    }

    override fun onListEmpty() {
        StatsTracker.getInstance().events.sendEmpty()
    }
    // endregion

    // region <OnLayoutChangeListener>
    override fun onLayoutChange(
            v: View,
            left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        visibilityTracker?.trackVisibleItems()
    }
    // endregion

    // region PaginationCallbacks
    override fun onNewData(
            request : Observable<VKList<DiscoverItem>>,
            isNext: Boolean,
            page : Paginator
    ) {
        request.subscribe(Consumer<VKList<DiscoverItem>> { result ->
            page.setNextFrom(result.nextFrom)
            itemsContainer.append(result, page.nextFrom)

            // The cache is rewritten after every page, so "discover_cache" always matches what the
            // grid shows.
            CacheManager.put<DiscoverItemsContainer>(
                    "discover_cache",
                    listOf(itemsContainer)
            )

            adapter.addItems(result)
            paginatedView?.recyclerView?.let {
                // New items may enter the viewport, so media focus is checked again.
                mediaManager?.checkFocus(it)
            }
        }, ErrorLogger)
    }

    override fun loadFirstPage(
            page : Paginator,
            isReload: Boolean
    ): Observable<VKList<DiscoverItem>> {
        if (isReload) {
            // A reload drops the cache so nothing stale is read back before the new page arrives.
            CacheManager.remove("discover_cache")
        }
        return DiscoverData.loadFirstPage(
                isReload,
                if (isReload) DiscoverIntent.RELOAD else DiscoverIntent.INITIAL
        ).doOnNext {
            // Clearing happens on the first emission, before onNewData appends, so the old grid
            // stays visible until new data is in hand.
            adapter.clear()
            itemsContainer.clear()
        }
    }

    override fun loadNext(query: String?, page : Paginator): Observable<VKList<DiscoverItem>> {
        // Uses the paginator's query as the cursor; the second argument is always null here.
        return DiscoverData.fetchPage(query, null)
    }
    // endregion

    // region <Holder callbacks>
    override fun getFragment(): Fragment = this@DiscoverFragment

    override fun getTitle() : String {
        return StatsSectionNames.discover
    }

    override fun showMessage(resId: Int) {
        if (toast == null) {
            toast = Toast.makeText(activity, getString(resId), Toast.LENGTH_LONG)
        }
        // The reused toast takes the new text each time, since makeText set only the first one.
        toast?.setText(resId)
        toast?.show()
    }

    fun removePost(ownerId: Int, postId: Int) {
        var pos = -1
        // The loop does not break, so with duplicate posts the last match is removed.
        for((index, item) in itemsContainer.items.withIndex()) {
            val post = item.post
            if(post != null && post.ownerId == ownerId && post.postId == postId) {
                pos = index
            }

        }
        if(pos >= 0) {
            itemsContainer.removeEntry(itemsContainer.items[pos].post)
            // Relies on the adapter holding items in the same order as itemsContainer, which
            // onNewData and onActivityResult keep.
            adapter.removeItemAt(pos)
            // Saving again keeps "discover_cache" in sync with the shortened list.
            onHidden()
        }
    }

    // endregion

    // region <NewsItemCallback>
    override fun updateEntry(entry: NewsEntry?, start: Boolean) {
    }

    override fun updateRange(startPos: Int, count: Int) {}

    override fun addEntry(entry: NewsEntry?) {}

    override fun removeEntry(entry: NewsEntry?) {}

    override fun repostEntry(entry: NewsEntry?) {}

    override fun shareEntry(entry: NewsEntry?) {}


    private val postUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("com.vkontakte.android.POST_UPDATED" == intent.action) {
                val liked = intent.getBooleanExtra("liked", false)
                // Missing extras default to 0, which matches only a post whose ids are both 0.
                val owner_id = intent.getIntExtra("owner_id", 0)
                val post_id = intent.getIntExtra("post_id", 0)
                // Every matching item is updated, not just the first.
                for((index, item) in itemsContainer.items.withIndex()) {
                    val post = item.post
                    if(post != null && post.ownerId == owner_id && post.postId == post_id) {
                        // flag 8 holds the "liked" state
                        post.setFlag(8, liked)
                        // Persisted so the feed fragment sees the new like state.
                        onHidden()
                        val holder = adapter.getBoundHolder(index)
                        // A bound post holder refreshes its like state in place; an unbound
                        // position is rebound; a bound holder of another type is left as is.
                        if (holder == null) adapter.notifyItemChanged(index) else if (holder is DiscoverPostHolder) holder.refreshLikeState()
                    }
                }
            }
        }
    }
    // endregion

    // region <Inner>
    companion object {
        /**
         * Builds a "discover_action" open event and adds the track code and post id only when an
         * item is given.
         */
        fun trackOpen(item:DiscoverItem?, ref : String) {
            val stat = StatsTracker.event("discover_action")
                .put("action", "open")
                .put("type", "discover")
                .put("ref", ref)
            item?.let {
                stat.put("track_code", it.trackCode)
                it.post?.let { post ->
                    stat.put("post_id", "${post.ownerId}_${post.postId}")
                }
            }
            stat.send()
        }
    }

    class DiscoverNavigator :
            FragmentLauncher(DiscoverFragment::class.java) {
        override fun onLaunched() {
            super.onLaunched()
            // Logs the open with no item and an empty ref.
            DiscoverFragment.trackOpen(null, "")
        }
    }
    // endregion
}
