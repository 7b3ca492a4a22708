/*
 * Shows the discover feed as a post list. Its data is handed in through a shared cache entry and
 * then extended page by page from the network. The builder stores a DiscoverItemsContainer under
 * "discover_cache" before launch, and doLoadData reads it back for the first page and keeps the
 * container field in step with later network pages. onPause writes the container back with the
 * post nearest the list centre marked as current. scrollToCurrentItem uses that marker to restore
 * the position after view creation and after a cache load.
 */
package com.vk.discover

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.view.ViewTreeObserver
import com.vk.api.discover.GetDiscover
import com.vk.common.cache.CacheManager
import com.vk.dto.discover.DiscoverIntent
import com.vk.dto.discover.DiscoverItem
import com.vk.navigation.FragmentLauncher
import com.vk.stats.AppUseTime
import com.vk.stats.StatsSectionNames
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import sova.x.NewsEntry
import sova.x.R
import sova.api.ApiRequest2
import sova.api.ResultListener
import sova.x.data.StatsTracker
import sova.x.data.VKList
import sova.x.fragments.PostListFragment
import sova.app.ui.posts.FeedItem
import sova.app.ui.posts.PostTextItem

class DiscoverFeedFragment : PostListFragment() {

    companion object

    /**
     * Finds the current post's index among displayItems and scrolls there on the next draw; with
     * no current post, no list or no matching entry, nothing happens.
     */
    private fun scrollToCurrentItem(container: DiscoverItemsContainer?) {
        container?.current?.post?.let { currentPost ->
            var newPosition = -1
            displayItems.firstOrNull {
                // The counter starts at -1 and is bumped before each test, so when firstOrNull
                // stops at the match it holds that match's index, for example 2 for the third
                // entry.
                newPosition++
                it.postId == currentPost.postId && it.type == currentPost.ownerId
            }?.let {
                list?.let {
                    // Scroll to the current item once the list is about to be drawn
                    val vto = it.viewTreeObserver
                    vto.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            val layoutManager = list.layoutManager as LinearLayoutManager
                            // The data index is converted with toAdapterPosition before scrolling,
                            // and offset 0 puts the item's top at the list's top.
                            layoutManager.scrollToPositionWithOffset(toAdapterPosition(newPosition), 0)

                            val vto = it.viewTreeObserver
                            // Removing the listener makes this a one-shot scroll; left in place it
                            // would snap back to the item on every frame, and returning true lets
                            // this draw go ahead.
                            vto.removeOnPreDrawListener(this)
                            return true
                        }
                    })
                    // Forces a draw pass so the pre-draw listener fires even if nothing else
                    // requests one.
                    it.invalidate()
                }
            }
        }
    }

    /**
     * Hands the container to the fragment through the cache rather than through fragment
     * arguments.
     */
    class DiscoverFeedBuilder(private val container: DiscoverItemsContainer, private val ref: String?) : FragmentLauncher(DiscoverFeedFragment::class.java) {

        init {
            // Stored when the builder is created, before the fragment starts, so the new
            // fragment's first doLoadData finds it.
            CacheManager.put<DiscoverItemsContainer>("discover_cache", listOf(container))
        }

        override fun onLaunched() {
            super.onLaunched()

            val current = container.current
            // post_id is added only when the current item has a post, formatted as ownerId_postId,
            // for example "-5_42".
            val statEvent = StatsTracker.event("discover_action").put("action", "open").put("type", "discover_full").put("ref", ref).put("track_code", current?.trackCode)
            current?.post?.let {
                statEvent.put("post_id", "${it.ownerId}_${it.postId}")
            }
            statEvent.commit()
        }
    }

    /**
     * Replaced on a first-page network load and written to the cache in onPause.
     */
    var container: DiscoverItemsContainer? = null

    override fun onPause() {
        super.onPause()

        container?.let { container ->

            // Remember the item shown in the middle of the list as the current one
            val centerY = (list.bottom - list.top) / 2
            for (i in 0 until list.childCount) {
                val view = list.getChildAt(i)
                // Child coordinates are relative to the list, so with a 1000 px list centerY is
                // 500 and a child spanning 420..780 is the one picked.
                if (view.top <= centerY && centerY <= view.bottom) {
                    val holder = list.getChildViewHolder(view)
                    val adapterPosition = holder?.adapterPosition ?: -1
                    // Skips NO_POSITION (-1) and positions past the end of displayItems.
                    if (adapterPosition in 0 until displayItems.size) {
                        val feedItem = displayItems[adapterPosition]
                        val item = container.items.firstOrNull() { item ->
                            item.post?.let {
                                it.ownerId == feedItem.type && it.postId == feedItem.postId
                            } ?: false
                        }
                        if (item != null) {
                            container.current = item
                        }
                    }
                    // Stops at the first child covering the centre even when no container item
                    // matched, in which case current keeps its previous value.
                    break
                }
            }

            // Saved back so the next cache load restores the items, the paging cursor and the
            // current item.
            CacheManager.put<DiscoverItemsContainer>("discover_cache", listOf(container))
        }

        // Pairs with openSection in onResume so use time is counted only while the fragment is
        // resumed.
        AppUseTime.closeSection(AppUseTime.Section.discover_full)
    }

    override fun onResume() {
        super.onResume()

        AppUseTime.openSection(AppUseTime.Section.discover_full)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle(R.string.discover_title)


        // Does nothing while container is still null; the cache path calls it again once the page
        // is delivered.
        scrollToCurrentItem(container)
    }

    override fun doLoadData(from: Int, count: Int) {
        // The first page comes from the cache unless the user is refreshing; refreshes and later
        // pages go to the network.
        // The cache answers on its own thread; the list takes the page on the main thread.
        if (from == 0 && !isRefreshing()) {
            CacheManager.get<DiscoverItemsContainer>("discover_cache").observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { containers ->
                container = containers.firstOrNull()
                if (container != null) {
                    // More pages exist only while the cursor is a non-empty string.
                    val hasMore = container!!.nextFrom?.isNotEmpty() ?: false
                    val freeze = preloader.isEnabled()
                    // The preloader is switched off while the cached page is delivered and then
                    // set back to its former state.
                    preloader.setEnabled(false)
                    onDataLoaded(container!!.toNewsEntries(container!!.displayableItems), hasMore)
                    preloader.setEnabled(freeze)
                    scrollToCurrentItem(container)
                } else {
                    onDataLoaded(emptyList<NewsEntry>(), false)
                }
            })
        } else {
            // The first page sends no cursor and later pages send the stored nextFrom; a refresh
            // adds the RELOAD intent.
            request = GetDiscover(if (from == 0) null else container?.nextFrom, if (isRefreshing()) DiscoverIntent.RELOAD else null).setCallback(object : ResultListener<VKList<DiscoverItem>> {
                override fun onResult(newsVKList: VKList<DiscoverItem>?) {
                    if (from == 0) {
                        // A first-page network result starts a fresh container, discarding the
                        // cached items.
                        container = DiscoverItemsContainer()
                    }

                    newsVKList?.let { container?.append(it, it.nextFrom) }
                    container?.let {
                        // Only this page's entries are passed, and a null page yields an empty
                        // list.
                        onDataLoaded(it.toNewsEntries(newsVKList), it.nextFrom?.isNotEmpty() ?: false)
                    }
                }

                override fun onError(error: ApiRequest2.ApiError?) {
                    this@DiscoverFeedFragment.onError(error)
                }
            }).exec()
        }
    }

    /**
     * When a container with a current post exists, every item goes through super; otherwise
     * feedItems is returned unchanged and super is skipped.
     */
    override fun prepareFeedItems(item: NewsEntry?, feedItems: MutableList<FeedItem>?): MutableList<FeedItem>? {
        container?.let { container ->
            container.current?.let { current ->
                current.post?.let { currentPost ->
                    // Show the full text of the currently opened post
                    if (item != null && currentPost.postId == item.postId && currentPost.ownerId == item.ownerId && feedItems != null) {
                        val feedItemsForProcess = feedItems.size
                        for (idx in 0 until feedItemsForProcess) {
                            val fi = feedItems[idx]
                            if (fi is PostTextItem) {
                                // Each PostTextItem of the current post is swapped in place for
                                // its copy; other item kinds stay as they are.
                                feedItems[idx] = fi.copy()
                            }
                        }
                    }
                    return super.prepareFeedItems(item, feedItems)
                }
            }
        }

        return feedItems
    }

    override fun removePost(post: NewsEntry?) {
        super.removePost(post)

        // Also dropped from the container so the copy saved in onPause no longer holds it.
        container?.removeEntry(post)
    }

    override fun getRef(): String {
        return StatsSectionNames.discoverFull
    }

    override fun getSectionName(): String {
        return StatsSectionNames.discoverFull
    }

    /**
     * Accepts every entry.
     */
    override fun shouldIncludeEntry(item: NewsEntry?) = true
}
