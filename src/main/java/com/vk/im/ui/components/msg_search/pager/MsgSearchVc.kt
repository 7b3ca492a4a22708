/*
 * Controls the message search overlay: it inflates the search bar, optional tabs and a pager of
 * result lists, animates them in and out, and turns typed text into debounced search requests.
 * show sets up a hint background that accepts taps and swipes, then starts watching the text. Text
 * changes feed search, which forwards non-empty queries to the callback. Results are swapped in
 * through delayed main-thread posts that share one token, so a newer post, or hide, cancels an
 * older one. createView must run before any other method, because every view field is lateinit and
 * set there.
 */
package com.vk.im.ui.components.msg_search.pager

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.vk.core.extensions.isGone
import com.vk.core.ui.AppBarLayoutWithDrawingOrderCallback
import com.vk.core.util.KeyboardUtils
import com.vk.core.util.RxUtils
import com.vk.core.util.Screen
import com.vk.core.view.ModernSearchView
import com.vk.im.engine.models.SearchMode
import com.vk.im.ui.R
import com.vk.im.ui.components.dialogs_list.SelectionMode
import com.vk.im.ui.components.msg_search.SearchState
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

@SuppressLint("ClickableViewAccessibility")
internal class MsgSearchVc(
    internal val callback: SearchCallbacks,
    private val selectionMode: SelectionMode,
    private val context: Context
) {
    private lateinit var container: View
    private lateinit var searchContainer: AppBarLayoutWithDrawingOrderCallback
    private lateinit var backgroundView: TextView
    internal lateinit var searchView: ModernSearchView
    private lateinit var shadowView: View
    private lateinit var tabs: TabLayout
    private lateinit var viewPager: ViewPager

    private lateinit var animationHelper: SearchAnimator

    private var searchDisposable: Disposable? = null

    private val inflater = LayoutInflater.from(context)
    /**
     * Handles touches on the hint background. A confirmed single tap closes search, and both
     * scrolls and flings are treated as horizontal swipes that switch tabs.
     */
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {

        override fun onScroll(
            e1: MotionEvent,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            // The scroll distances are passed in as velocities, but onFling only compares start
            // and end x positions, so their values have no effect.
            return onFling(e1, e2, distanceX, distanceY)
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            hide(HideReason.EMPTY_TAP)
            return true
        }

        override fun onFling(
            e1: MotionEvent,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            // A move shorter than the threshold is not consumed. Otherwise a rightward move (e1.x
            // 100, e2.x 400, difference -300) selects PEERS, and a leftward move selects MESSAGES.
            if (Math.abs(e1.x - e2.x) < Screen.swipeThreshold()) {
                return false
            } else if (e1.x - e2.x < 0) {
                selectPage(SearchMode.PEERS)
            } else {
                selectPage(SearchMode.MESSAGES)
            }
            return true
        }

    })
    private val pagerAdapterFactory = SearchTabsFactory(context, callback, inflater)
    private val animationDuration = 300L
    private val hideDelayMs = 300L
    /**
     * Tag for every delayed post in this class, so removeCallbacksAndMessages cancels pending
     * result updates without touching other messages on the main handler.
     */
    private val handlerToken = Any()
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Built on first access. TabSelectionListener and the result methods here all reach this same
     * instance.
     */
    internal val pagerAdapter: MsgSearchPagerAdapter by lazy {
        pagerAdapterFactory.createViewController(selectionMode)
    }

    fun createView(root: ViewGroup): View {
        container = inflater.inflate(R.layout.vkim_msg_search_content_view, root, false)
        searchView = container.findViewById(R.id.vkim_search)
        searchContainer = container.findViewById(R.id.vkim_search_container)
        searchContainer.setDrawingOrderCallback(AppBarLayoutWithDrawingOrderCallback.Type.VIEW_GROUP)
        shadowView = container.findViewById(R.id.shadow)
        viewPager = container.findViewById(R.id.vkim_viewpager)
        backgroundView = container.findViewById(R.id.vkim_background_view)
        tabs = container.findViewById(R.id.vkim_tabs)

        val tabsView: TabLayout? /*tabs are shown only in OPEN mode*/
        if (selectionMode == SelectionMode.OPEN) {
            tabs.setupWithViewPager(viewPager)
            tabsView = tabs
        } else {
            // Outside OPEN mode the tab bar is hidden and the app bar stops scrolling, and the
            // animator is given no tabs view.
            searchContainer.disableScrolling()
            tabs.visibility = View.GONE
            tabsView = null
        }

        animationHelper = SearchAnimator(
            searchView,
            tabsView,
            shadowView,
            backgroundView,
            viewPager,
            animationDuration
        )

        viewPager.adapter = pagerAdapter

        // The first action closes search as a back navigation; the second forwards to
        // callback.onLoadMore.
        searchView.setupActions({
            hide(HideReason.NAV_BACK)
        }, {
            callback.onLoadMore()
        })

        tabs.addOnTabSelectedListener(TabSelectionListener(this))

        return container
    }

    /**
     * Replaces any earlier subscription, so only one text watcher is live at a time. Text is
     * debounced by delayMs, trimmed, and searched in the mode of the page shown when the debounce
     * fires, not when it was scheduled.
     */
    internal fun scheduleSearch(delayMs: Long) {
        searchDisposable?.dispose()
        searchDisposable = searchView.textChangeEvents()
            .asObservable()
            .debounce(delayMs, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val mode = pagerAdapter.getPage(viewPager.currentItem).mode
                search(it.text.trim(), mode, false)
            }, RxUtils.errorLogger("ImMsgSearch"))
    }

    internal fun search(query: CharSequence, mode: SearchMode, isTabClicked: Boolean) {
        // Empty queries are dropped here, so clearing the field sends nothing to the callback.
        if (query.isNotEmpty()) {
            callback.onSearchQueryWithFlag(query, mode, isTabClicked)
        }
    }

    fun hideResults(immediately: Boolean = false) {
        if (pagerAdapter.isPageVisible(viewPager.currentItem)) {
            return // do not clear results while the page is loading
        }

        // The immediate and delayed paths run the same clear-then-progress steps. The delayed path
        // first cancels any pending post and then fires 300 ms later.
        val runnable = {
            clearResults()
            pagerAdapter.pauseAll()
        }
        if (immediately) {
            runnable.invoke()
        } else {
            handler.removeCallbacksAndMessages(handlerToken)
            handler.postAtTime(Runnable(runnable), handlerToken, SystemClock.uptimeMillis() + hideDelayMs)
        }
    }

    fun applySearch(state: SearchState) {
        // Waits 300 ms when the current page shows progress and 100 ms otherwise. A later
        // applySearch, hideResults or hide within that window cancels this update.
        val toDelay = if (pagerAdapter.isPageVisible(viewPager.currentItem)) hideDelayMs else 100L
        handler.removeCallbacksAndMessages(handlerToken)
        handler.postAtTime({
            clearResults()
            pagerAdapter.applySearch(state)
        }, handlerToken, SystemClock.uptimeMillis() + toDelay)
    }

    fun show() {
        container.visibility = View.VISIBLE
        searchContainer.visibility = View.VISIBLE
        // The pager stays invisible until clearResults reveals it, so at first only the hint
        // background is seen.
        viewPager.visibility = View.INVISIBLE

        backgroundView.visibility = View.VISIBLE
        backgroundView.setOnClickListener(EmptyClickListener.instance)
        backgroundView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                return gestureDetector.onTouchEvent(event)
            }
        })
        backgroundView.text = context.getString(R.string.vkim_msg_search_hint)

        searchContainer.setExpanded(true, false)
        searchView.requestFocus()
        searchView.showKeyboard()

        animationHelper.show(callback.isSearchActive())

        scheduleSearch(100)
    }

    fun hide(reason: HideReason): Boolean {
        // Returns false with no side effects when the overlay is already hidden. Otherwise it
        // returns true at once, while the container only becomes GONE when the hide animation
        // ends.
        if (container.isGone()) {
            return false
        }
        // Pending result posts and the text subscription are stopped first, so no result lands
        // during the animation.
        handler.removeCallbacksAndMessages(handlerToken)
        searchDisposable?.dispose()
        searchDisposable = null
        searchView.resetState()
        KeyboardUtils.hide(context)
        searchContainer.setExpanded(true, false)

        animationHelper.hide(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                container.visibility = View.GONE
                // Once the overlay is gone, every page is reset to an ALL-mode state and cleared
                // of progress before the callback learns why search closed.
                pagerAdapter.applySearch(SearchState(mode = SearchMode.ALL))
                pagerAdapter.resumeAll()
                callback.onHideReason(reason)
            }
        })
        return true
    }

    fun setQuery(query: String) {
        searchView.setQuery(query)
    }

    fun selectPage(mode: SearchMode) {
        val page: Int
        // PEERS maps to page 0 and every other mode to page 1, matching the swipe directions
        // handled above.
        if (mode == SearchMode.PEERS) {
            page = 0
        } else {
            page = 1
        }
        viewPager.currentItem = page
    }

    /**
     * Undoes the hint state set by show. It reveals the pager fully opaque and detaches the
     * background's click and touch handlers, so taps no longer close search.
     */
    private fun clearResults() {
        viewPager.visibility = View.VISIBLE
        viewPager.alpha = 1f

        backgroundView.setOnClickListener(null)
        backgroundView.setOnTouchListener(null)
        backgroundView.text = ""
    }
}
