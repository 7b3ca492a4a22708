/*
 * Accumulates, per post layout key, the milliseconds that post counted as visible in the
 * RecyclerView. Each trackVisibility call samples the current children and decides visibility per
 * key. It opens an interval in startTimes for newly visible keys and closes intervals into
 * totalTime through endTrack for keys that are hidden or gone. flushTimes closes every open
 * interval, reports each total to the listener, calls onListEmpty and clears all state.
 */
package com.vk.newsfeed

import android.support.v7.widget.RecyclerView
import com.vk.common.RecyclerItemBinder
import sova.x.data.Analytics
import sova.x.fragments.PostListFragment
import sova.app.ui.posts.FeedItem
import sova.app.ui.posts.UntrackedFeedItem

/**
 * Tracks time user were looking on particular post item
 */
class PostViewTimeTracker(view: RecyclerView, listener: RecyclerItemBinder.RecyclerItemListener) : RecyclerItemBinder(view, listener) {

    private val totalTime = HashMap<Any, Long>()
    /**
     * Holds a key's interval start only while that key counts as visible; totalTime holds the
     * closed sums.
     */
    private val startTimes = HashMap<Any, Long>()
    private val visibility = HashMap<Any, Boolean>()
    /**
     * Overlay parity per key, kept until flushTimes so a post keeps its colour across passes.
     */
    private val evenFlags = HashMap<Any, Boolean>()
    private val trackedPosts = LinkedHashSet<Any>()
    private var firstPost = FirstPost()

    fun trackVisibility() {
        val currentTime = System.currentTimeMillis()
        val count = recyclerView.childCount
        trackedPosts.clear()
        // collectPosts runs before visibility is cleared, so the overlays show the previous pass's
        // decisions.
        collectPosts()
        visibility.clear()
        firstPost.reset()

        val excludedKeys = HashSet<Any>()
        var lastTag: FeedItem.ItemKey? = null
        var top = 0
        var bottom = 0
        for (i in 0 until count) {
            val v = recyclerView.getChildAt(i)
            val vh = recyclerView.findContainingViewHolder(v)
            if (vh is PostListFragment.PostViewHolder) {
                val key = vh.getItem().layoutKey
                // Consecutive children with the same key are one post split across rows, so their
                // bounds merge: top comes from the first row and bottom from the latest. The value
                // written for the last row covers the whole run.
                if (key != lastTag) {
                    top = v.top
                    bottom = v.bottom
                    lastTag = key
                } else {
                    bottom = v.bottom
                }
                // This is true only for keys that are neither first nor last in child order. With
                // posts A, B, C only B qualifies and may count by the share of its own height.
                val isIncomeKey = trackedPosts.indexOf(key) > 0 && trackedPosts.indexOf(key) < trackedPosts.size - 1
                // Keys of this type and untracked items are forced invisible and excluded from the
                // first-post rule.
                if (key.type == 2000000003
                        || vh.getItem() is UntrackedFeedItem) {
                    visibility[key] = false
                    excludedKeys.add(key)
                } else {
                    visibility[key] = isVisibleEnough(top, bottom, incomePostKey = isIncomeKey)
                }
                // Set only when a post's adapter position equals its child index, as when child 0
                // is position 0. If the first child is at position 5, every difference is 5 and
                // nothing is recorded.
                if (firstPost.trackData == null && vh.layoutPosition - i == 0) {
                    firstPost.trackData = key
                    firstPost.top = top
                    firstPost.bottom = bottom
                } else if (firstPost.trackData == key) {
                    firstPost.bottom = bottom
                }
            }
        }

        // The list's top post, when other posts are also on screen, may count by the share of its
        // own height.
        if (firstPost.trackData != null && trackedPosts.size > 1 && firstPost.trackData !in excludedKeys) {
            visibility[firstPost.trackData!!] = isVisibleEnough(firstPost.top, firstPost.bottom, incomePostKey = true)
        }

        for ((key, isVisible) in visibility) {
            if (isVisible) {
                if (startTimes[key] == null) {
                    startTimes[key] = currentTime
                }
            } else {
                endTrack(key, currentTime)
            }
        }

        // Keys with an open interval but no entry in this pass have left the screen. The loop
        // iterates over a copy because endTrack removes entries from startTimes.
        for (key in startTimes.keys.toList()) {
            if (key !in visibility) {
                endTrack(key, currentTime)
            }
        }
    }

    fun flushTimes() {
        val currentTime = System.currentTimeMillis()
        for ((key, value) in startTimes) {
            // Negative spans from a clock moving backwards count as zero.
            totalTime[key] = (totalTime[key] ?: 0) + Math.max(0, currentTime - value)
        }
        for ((key, value) in totalTime) {
            listener.onItemEvent(key, value)
        }
        listener.onListEmpty()
        startTimes.clear()
        totalTime.clear()
        visibility.clear()
        trackedPosts.clear()
        evenFlags.clear()
        firstPost.reset()
    }

    fun endTrack(tag: Any, currentTime: Long) {
        val start = startTimes[tag]
        val time = currentTime
        if (start != null) {
            totalTime.put(tag, (totalTime[tag] ?: 0) + Math.max(0, time - start))
            startTimes.remove(tag)
        }
    }

    data class FirstPost(
            var trackData: FeedItem.ItemKey? = null,
            var top: Int = 0,
            var bottom: Int = 0
    ) {
        fun reset() {
            trackData = null
            top = 0
            bottom = 0
        }
    }

    private fun isVisibleEnough(itemTop: Int, itemBottom: Int, incomePostKey: Boolean): Boolean {
        val height = itemBottom - itemTop
        // For example, take a list 1000 high and an item from -200 to 300. Its height is 500 and
        // 300 of it is visible. heightRatio 0.3 fails, and sizeRatio 0.6 passes only if
        // incomePostKey. An item from 0 to 400 passes with heightRatio 0.4.
        val visibleHeight = Math.max(0, Math.min(recyclerView.height, itemBottom) - Math.max(0, itemTop))
        // An unmeasured list or an empty span counts as visible.
        if (recyclerView.height <= 0 || height <= 0) {
            return true
        }
        val heightRatio = visibleHeight.toFloat() / recyclerView.height.toFloat()
        val sizeRatio = visibleHeight.toFloat() / height.toFloat()
        return heightRatio >= fullVisibleRatio || incomePostKey && sizeRatio >= partialVisibleRatio
    }

    fun collectPosts() {
        val count = recyclerView.childCount
        for (i in 0 until count) {
            val v = recyclerView.getChildAt(i)
            val vh = recyclerView.findContainingViewHolder(v)
            if (vh is PostListFragment.PostViewHolder) {
                val key = vh.getItem().layoutKey
                trackedPosts.add(key)
                // Optional overlay marking posts that are counted as visible
                val timeFixture = Analytics.instance().viewPostTime

                if (timeFixture.isEnabled()) {
                    if (evenFlags[key] == null) {
                        // Parity alternates by first sight: the first key gets true, the second
                        // false, and so on.
                        evenFlags[key] = evenFlags.size % 2 == 0
                    }
                    visibility[key]?.let {
                        vh.showOverlay(it, evenFlags[key] == true)
                    }
                }
            }
        }
    }

    private companion object {
        private val fullVisibleRatio = 0.35f
        private val partialVisibleRatio = 0.35f
    }
}
