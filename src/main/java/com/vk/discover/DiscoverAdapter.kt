/*
 * Turns a list of DiscoverItem into RecyclerView holders, choosing each holder class from the
 * item's template and content type, which are packed into one view type. Every bind records the
 * holder under the item's stable id in a weak map, so getBoundHolder can later return the holder
 * that currently shows a position. Stories holders created here are kept as weak Reloadable
 * listeners, and reload() on the adapter is passed on to each one that is still alive. The same
 * item list also answers media lookups for playback and article link lookups for preloading.
 */
package com.vk.discover

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.vk.articles.webcache.PreloadUrlSource
import com.vk.discover.holders.DiscoverBaseHolder
import com.vk.discover.holders.DiscoverInfoHolder
import com.vk.discover.holders.DiscoverMediaHolder
import com.vk.discover.holders.DiscoverGridMediaHolder
import com.vk.discover.holders.DiscoverPostHolder
import com.vk.discover.holders.DiscoverStoriesHolder
import com.vk.discover.holders.DiscoverStoriesHolder2
import com.vk.discover.holders.DiscoverTitleHolder
import com.vk.discover.holders.HashTagsGroupHolder
import com.vk.discover.holders.LongreadHolder
import com.vk.discover.holders.NewsGroupHolder
import com.vk.dto.discover.DiscoverItem
import com.vk.lists.ItemListAdapter
import com.vk.navigation.Reloadable
import java.lang.ref.WeakReference
import java.util.LinkedList
import sova.x.attachments.VideoAttachment
import sova.x.fragments.NewsItemCallback
import sova.media.Media
import sova.media.MediaOwner
import sova.media.VideoPlaybackFactory
import sova.ui.holder.BaseHolder

class DiscoverAdapter(private val holderCallbacks: DiscoverMediaHolder.MediaClickListener,
                      private val uiConfig: DiscoverUiConfig,
                      private val fragment: NewsItemCallback)
    : ItemListAdapter<DiscoverItem, RecyclerView.ViewHolder>(), PreloadUrlSource, Reloadable, MediaOwner {

    /**
     * Stories holders registered in onCreateViewHolder, held weakly so discarded holders can be
     * collected; cleared references are pruned in reload().
     */
    private val weakListeners = LinkedList<WeakReference<Reloadable>>()

    /**
     * Maps a stable id to the last holder bound with it; an entry can point to a holder that has
     * since been rebound, which getBoundHolder filters out.
     */
    private val holderCache = HashMap<Long, WeakReference<DiscoverBaseHolder>>()

    init {
        // Lets RecyclerView use the ids from getItemId, which also key holderCache.
        setHasStableIds(true)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as DiscoverBaseHolder)

        val timestamp = getItemId(position)
        holderCache[timestamp] = WeakReference(holder)

        // Stored on the holder so getBoundHolder can tell whether the cached holder still shows
        // this item.
        holder.timestamp = timestamp
        holder.setItem(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The view type packs the template and the content type together
        val template = DiscoverItem.Template.values()[viewType / DiscoverItem.ContentType.values().size]
        // Reverses getItemViewType: if ContentType had three values, view type 7 would give
        // template ordinal 7 / 3 = 2 and content ordinal 7 % 3 = 1.
        val contentType = viewType % DiscoverItem.ContentType.values().size
        return when (template) {
            DiscoverItem.Template.GRID_MEDIA ->
                DiscoverGridMediaHolder(parent, holderCallbacks, uiConfig)

            DiscoverItem.Template.HASHTAGS -> HashTagsGroupHolder(parent)

            DiscoverItem.Template.STORIES -> DiscoverStoriesHolder2(parent).apply {
                // Registered so that reload() on the adapter reaches this holder.
                weakListeners.add(WeakReference<Reloadable>(this))
            }

            DiscoverItem.Template.LAZY_STORIES -> DiscoverStoriesHolder(parent, this).apply {
                weakListeners.add(WeakReference<Reloadable>(this))
            }

            DiscoverItem.Template.POST_TEXT ->
                DiscoverPostHolder.Factory.createPostHolder(parent, holderCallbacks, DiscoverItem.ContentType.values()[contentType], uiConfig, fragment)

            DiscoverItem.Template.POST_MEDIA ->
                DiscoverPostHolder.Factory.createPostHolderWithComments(parent, holderCallbacks, DiscoverItem.ContentType.values()[contentType], uiConfig, fragment)

            DiscoverItem.Template.LIVE -> DiscoverPostHolder.Factory.createLiveHolder(parent, holderCallbacks, uiConfig, fragment)

            DiscoverItem.Template.TITLE -> DiscoverTitleHolder(parent)

            DiscoverItem.Template.INFO -> DiscoverInfoHolder(parent)

            DiscoverItem.Template.ARTICLES -> NewsGroupHolder(parent)

            DiscoverItem.Template.ARTICLE -> LongreadHolder(parent)
        }
    }

    fun getBoundHolder(position: Int): BaseHolder<DiscoverItem>? {
        val timestamp = getItemId(position)
        val holder = holderCache[timestamp]?.get()
        // A holder that was recycled and rebound to another item carries a different timestamp, so
        // null is returned instead of the wrong holder.
        return if (holder != null && holder.timestamp == timestamp) holder else null
    }

    /**
     * A position whose getItem result is null gets id 0.
     */
    override fun getItemId(position: Int): Long = getItem(position)?.stableId ?: 0L

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        // Multiplies the template ordinal by the ContentType count and adds the content ordinal,
        // so every pair maps to a distinct number that onCreateViewHolder splits back.
        return (item?.template?.ordinal ?: 0) * DiscoverItem.ContentType.values().size + item!!.contentType.ordinal
    }

    override fun getItemOffset(): Int = 0

    fun isValidPosition(position: Int): Boolean {
        // On an empty list the range is 0..-1, so every position is rejected.
        return position in 0..(itemCount - 1)
    }

    override fun getMediaAt(position: Int): Media? {
        val item = getItem(position)
        return if (item != null) {
            val attach = item.attachment
            if (attach != null) {
                // The index is set to the position even when null is returned below.
                attach.setIndex(position)
                if (attach is VideoAttachment) {
                    // Videos return their wrapped media. Other media are returned only when
                    // isAutoPlayEnabled() is true.
                    return VideoPlaybackFactory.create(attach.video)
                } else if (attach is Media && attach.isAutoPlayEnabled()) {
                    return attach
                } else {
                    return null
                }
            } else {
                null
            }
        } else {
            null
        }
    }

    override fun reload() {
        val iterator = weakListeners.iterator()
        while (iterator.hasNext()) {
            val listener = iterator.next().get()
            if (listener == null) {
                // Removing through the iterator keeps the traversal valid while dropping holders
                // that were collected.
                iterator.remove()
            } else {
                listener.reload()
            }
        }
    }

    /**
     * Null when the item or its article is missing.
     */
    override fun getUrlAt(position: Int): String? = getItem(position)?.article?.linkUrl
}
