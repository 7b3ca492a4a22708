/*
 * Scroll listener that preloads article pages as a list scrolls. When scrolling stops, it finds
 * the visible item whose center is nearest the list's vertical center and loads that item's URL
 * into WebPagePreloader's shared in-memory view. As an endless scroll listener, loadPage sends the
 * URL for the next page to the preloader's disk queue. Every URL it sees or queues is remembered
 * so that detach can take those URLs back out of the queue. A shared counter of attached helpers
 * clears all preloader state when the last helper detaches, and attach must be called before
 * scroll events are handled.
 */
package com.vk.articles.webcache

import android.support.v4.util.ArraySet
import android.support.v7.widget.RecyclerView
import android.util.AndroidRuntimeException
import android.view.View
import android.view.ViewGroup
import com.vk.analytics.eventtracking.VkTracker
import com.vk.core.util.ContextUtils
import com.vk.lists.EndlessScrollListener
import sova.x.R
import java.lang.ref.WeakReference
import java.util.Collections

class WebCacheScrollHelper(threshold: Int) : EndlessScrollListener(threshold, null, null) {
    companion object {
        /**
         * Number of helpers currently attached, shared by all instances; detach clears the
         * preloader once it drops back to zero.
         */
        private var attachedCount = 0
    }

    /**
     * Pairs of (pixel distance from the list's center, URL), rebuilt from scratch on each idle
     * state.
     */
    private val pendingCandidates = ArrayList<Pair<Int, String>>()
    /**
     * URLs this helper queued or saw on screen; they are handed to removeQueuedUrls on detach.
     */
    private val preloadedUrls = ArraySet<String>()

    /**
     * A weak reference, so the helper does not keep the source alive; once the source is
     * collected, get() returns null and nothing is preloaded.
     */
    private var urlSource = WeakReference<PreloadUrlSource>(null)
    private var isAttached = false
    /**
     * Stack captured at detach, used as the cause when a scroll event arrives while detached.
     */
    private var detachTrace: Throwable? = null

    /**
     * Limits the WebView error toast to once per helper instance.
     */
    private var errorShown = false

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (!isAttached) {
            VkTracker.logException(IllegalStateException("WebCacheRecyclerViewHelper is not attached to view", detachTrace))
            return
        }
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            pendingCandidates.clear()
            for (i in lastFirstVisible..lastLastVisible) {
                try {
                    val url = urlSource.get()?.getUrlAt(i)
                    if (url != null) {
                        preloadedUrls.add(url)

                        val parent = recyclerView as ViewGroup
                        val parentRect = IntArray(2)
                        parent.getLocationOnScreen(parentRect)
                        val parentTop = parentRect[1]
                        val parentBottom = parent.height + parentTop
                        val parentCenterY = parentTop + (parentBottom - parentTop) / 2

                        // Child index is taken as position minus first visible position; any
                        // exception here skips only this item, through the empty catch.
                        val view: View = recyclerView.getChildAt(i - lastFirstVisible)

                        val viewRect = IntArray(2)
                        view.getLocationOnScreen(viewRect)
                        val viewTop = viewRect[1]
                        val viewBottom = viewTop + view.height

                        val viewCenterY = viewTop + (viewBottom - viewTop) / 2

                        // Example: the list is at top 100 with height 1000, so its center is 600;
                        // a view at top 450 with height 200 has center 550, giving distance 50.
                        pendingCandidates.add(Pair(Math.abs(viewCenterY - parentCenterY), url))
                    }
                } catch (e: Exception) {}
            }
            if (pendingCandidates.size > 0) {
                // Sorting by distance puts the most centered item first, and only that one is
                // preloaded into memory.
                Collections.sort(pendingCandidates, DistanceComparator)
                try {
                    WebPagePreloader.preloadIntoView(recyclerView.context, pendingCandidates[0].second)
                } catch (e: AndroidRuntimeException) {
                    if (!errorShown) {
                        ContextUtils.showToastRes(recyclerView.context, R.string.error_webview)
                        errorShown = true
                    }
                }
            }
        }
    }

    fun setUrlSource(urlSource: PreloadUrlSource) {
        this.urlSource = WeakReference(urlSource)
    }

    override fun loadPage(page: Int) {
        // The page number is used directly as the position passed to the source.
        val url = urlSource.get()?.getUrlAt(page)
        if (url != null) {
            preloadedUrls.add(url)
            WebPagePreloader.addToPreloadQueue(url)
        }
    }

    fun attach(recyclerView: RecyclerView) {
        isAttached = true
        detachTrace = null
        attachedCount++
        recyclerView.addOnScrollListener(this)
    }

    fun detach(recyclerView: RecyclerView) {
        isAttached = false
        // Captures the detach call's stack so later scroll events can report where the helper was
        // detached.
        detachTrace = Throwable()
        attachedCount--
        recyclerView.removeOnScrollListener(this)
        // Removes queued URLs that this helper queued or saw while visible.
        WebPagePreloader.removeQueuedUrls(preloadedUrls)
        preloadedUrls.clear()
        // Only the last helper to detach wipes the disk cache and destroys the shared view.
        if (attachedCount == 0) {
            WebPagePreloader.clearAll()
        }
    }

    private object DistanceComparator : Comparator<Pair<Int, String>> {
        /**
         * Orders by distance alone; ties keep the order in which the items were added, because the
         * sort is stable.
         */
        override fun compare(a: Pair<Int, String>, b: Pair<Int, String>) = a.first.compareTo(b.first)
    }
}
