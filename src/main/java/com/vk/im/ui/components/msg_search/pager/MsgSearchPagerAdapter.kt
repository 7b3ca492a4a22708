/*
 * Turns a fixed list of search tabs into ViewPager pages, each a RecyclerView whose adapter is
 * that tab's own state object. Pages are inflated on demand, given a load-more listener and a
 * keyboard-hiding listener, and registered by position so callers can later fetch a page's state
 * views. Destroying a page drops that entry. Subclasses supply per-page binding and the handling
 * of a search state, while pauseAll and resumeAll switch every live page between progress and a
 * cleared state.
 */
package com.vk.im.ui.components.msg_search.pager

import android.support.v4.view.PagerAdapter
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.vk.core.util.KeyboardUtils
import com.vk.im.engine.models.SearchMode
import com.vk.im.ui.R
import com.vk.im.ui.components.msg_search.SearchState
import com.vk.im.ui.utils.decoration.VisibleRangeListener

/**
 * Base pager for the search tabs. Subclasses bind each page's views and apply a search state;
 * holders are kept by the position of their instantiated page.
 */
abstract class MsgSearchPagerAdapter(
    protected val pages: List<SearchTab>,
    private val listener: SearchCallbacks,
    private val inflater: LayoutInflater
) : PagerAdapter() {

    /**
     * Holds only pages the pager has currently instantiated. The getValue lookups below throw
     * NoSuchElementException for a position that was never instantiated or has already been
     * destroyed.
     */
    private val holdersByPosition = HashMap<Int, ListStateViews>()

    protected val holders: Collection<ListStateViews> get() = holdersByPosition.values

    abstract fun bindHolder(position: Int, holder: ListStateViews)

    abstract fun applySearch(state: SearchState)

    override fun getPageTitle(position: Int): CharSequence? {
        return pages[position].title
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = inflater.inflate(R.layout.vkim_msg_search_listview, container, false)
        val holder = ListStateViews(item)
        val page = pages[position]

        holder.recyclerView.layoutManager = LinearLayoutManager(container.context)
        // The adapter belongs to the tab, not to the page view, so a page that is destroyed and
        // rebuilt reattaches to the same state object.
        holder.recyclerView.adapter = page.tabState

        val mode = page.mode
        // Each page gets its own load-more listener, bound to that tab's mode and its canLoadMore
        // check.
        holder.recyclerView.addOnScrollListener(LoadMoreListener(mode, listener, page.canLoadMore))
        holder.recyclerView.addOnScrollListener(KeyboardHidingScrollListener())
        holder.recyclerView.itemAnimator = null

        page.tabState.listener = listener

        // The holder is registered before bindHolder runs, so a subclass can already reach it
        // through getHolder(position).
        holdersByPosition[position] = holder

        bindHolder(position, holder)

        val view = item
        // The view was inflated with attachToRoot false, so it is added here by hand. It is also
        // the key object that isViewFromObject compares against.
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The page view and its holder are looked up by the page object and position.
        container.removeView(obj as View)
        holdersByPosition.remove(position)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun getCount(): Int {
        return pages.size
    }

    fun pauseAll() {
        if (holders.isEmpty()) {
            return
        }
        for (holder in holders) {
            holder.showProgress()
        }
    }

    fun isPageVisible(position: Int): Boolean {
        // True while this page's progress view is showing; throws if the page at this position is
        // not instantiated.
        return holdersByPosition.getValue(position).progressView.visibility == View.VISIBLE
    }

    fun resumeAll() {
        if (holders.isEmpty()) {
            return
        }
        for (holder in holders) {
            holder.hideAll()
        }
    }

    fun getHolder(index: Int): ListStateViews {
        return holdersByPosition.getValue(index)
    }

    fun getPage(index: Int): SearchTab {
        return pages[index]
    }

    // Requests the next portion when the list is scrolled close to its end
    private class LoadMoreListener internal constructor(
        private val mode: SearchMode,
        private val listener: SearchCallbacks,
        private val canLoadMore: () -> Boolean
    ) : VisibleRangeListener() {

        override fun onVisibleRangeChanged(firstVisPos: Int, lastVisPos: Int, itemsCount: Int) {
            // Fires when fewer than 5 items lie past the last visible position. With 40 items,
            // lastVisPos 36 gives 4 and triggers, while 35 gives 5 and does not. It fires again on
            // each later range change while both conditions still hold, passing this listener, the
            // mode and the item count to onItemClick.
            if (canLoadMore() && itemsCount - lastVisPos < 5) {
                listener.onItemClick(this, mode, itemsCount)
            }
        }
    }

    /**
     * Hides the keyboard at most once per scroll gesture. The first downward scroll (dy > 0) hides
     * it and disarms the flag, and the flag is re-armed only when scrolling settles to idle.
     */
    private class KeyboardHidingScrollListener : RecyclerView.OnScrollListener() {
        private var canHideKeyboard = true
        override fun onScrolled(
            recyclerView: RecyclerView,
            dx: Int,
            dy: Int
        ) {
            if (canHideKeyboard) {
                if (dy > 0) {
                    KeyboardUtils.hide(recyclerView.context)
                    canHideKeyboard = false
                }
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (!canHideKeyboard) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    canHideKeyboard = true
                }
            }
        }
    }
}
