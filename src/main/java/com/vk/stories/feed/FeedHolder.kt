/*
 * Shows a horizontally scrolling row of story containers in a RecyclerView that the holder builds
 * itself. Factory methods choose the background, config, click host and source type, and bind
 * loads the containers or hides an empty row. While attached to a window, the row listens on
 * StoriesController's event bus to mark stories seen, clear new replies counts or scroll back to
 * the start, and it unregisters on detach. The inner StoriesAdapter creates one StoryPreviewHolder
 * per container and passes it the outer holder's host and source type.
 */
package com.vk.stories.feed

import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.vk.attachpicker.events.EventListener2
import com.vk.dto.stories.model.StoriesContainer
import com.vk.dto.stories.model.StoryEntry
import com.vk.extensions.DensityUtils
import com.vk.lists.ItemListAdapter
import com.vk.stories.StoriesController
import sova.x.data.StatsTracker
import sova.ui.holder.BaseHolder

/**
 * Private, so instances come only from the Factory methods below.
 */
class FeedHolder private constructor(group: ViewGroup, config: StoryPreviewConfig, val host: StoryPreviewHolder.OnStoryClickListener?, tint: Int, val sourceType: StoriesController.SourceType) : BaseHolder<java.util.ArrayList<StoriesContainer>>(RecyclerView(group.context), group) {

    /**
     * Declared before init so the block can attach it to the RecyclerView.
     */
    private val adapter = StoriesAdapter(itemView as RecyclerView, config)
    lateinit var addListener: EventListener2<StoryEntry>
    lateinit var removeListener: EventListener2<StoryEntry>
    lateinit var refreshListener: EventListener2<ArrayList<StoriesContainer>>

    init {
        (itemView as RecyclerView).run {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            // Side padding is 8dp in compact mode and 6dp otherwise. With clipToPadding off, items
            // scroll through the padding instead of being cut at its edge.
            val p = if (config.compact) 8f else 6f
            val margins = DensityUtils.dpToPx(resources, p)
            setPadding(margins, paddingTop, margins, paddingBottom)
            clipToPadding = false
            setBackgroundColor(tint)

            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            isNestedScrollingEnabled = false
            // The label is needed because inside run, a bare adapter names the RecyclerView's own
            // property.
            adapter = this@FeedHolder.adapter
            // The callbacks read the three lateinit listeners, which init assigns below. This is
            // safe because a freshly created view cannot be attached before the constructor
            // returns.
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewDetachedFromWindow(v: View) {
                    StoriesController.getEvents().apply {
                        unregister(addListener)
                        unregister(refreshListener)
                        unregister(removeListener)
                    }
                }

                override fun onViewAttachedToWindow(v: View) {
                    StoriesController.getEvents().apply {
                        // Codes 100, 101 and 106 go to addListener, refreshListener and
                        // removeListener. Registering on attach and unregistering on detach keeps
                        // a detached row from receiving events.
                        register(100, addListener)
                        register(101, refreshListener)
                        register(106, removeListener)
                    }
                }

            })
        }

        addListener = object : EventListener2<StoryEntry> {
            override fun onEvent(eventType: Int, eventId: Int, item: StoryEntry) {
                // Copies every adapter item, keeps the containers that have stories, and marks
                // each story equal to the event's entry as seen. The whole list is then redrawn
                // because the changed positions are not tracked.
                val items: ArrayList<StoriesContainer> = ArrayList()
                for (i in 0 until adapter.itemCount) {
                    val feedItem = adapter.getItem(i)
                    items.add(feedItem)
                }
                items.filter { it.hasStories() }
                        .forEach {
                            for (i in it.stories) {
                                if (i == item) {
                                    i.seen = true
                                }
                            }
                        }
                adapter.notifyDataSetChanged()
            }
        }

        // Same scan as addListener, but it clears the new replies count of the matching entries (their replies were seen).
        removeListener = object : EventListener2<StoryEntry> {
            override fun onEvent(eventType: Int, eventId: Int, item: StoryEntry) {
                val items: ArrayList<StoriesContainer> = ArrayList()
                for (i in 0 until adapter.itemCount) {
                    val feedItem = adapter.getItem(i)
                    items.add(feedItem)
                }
                items.filter { it.hasStories() }
                        .forEach {
                            for (i in it.stories) {
                                if (i == item) {
                                    i.newRepliesCount = 0
                                }
                            }
                        }
                adapter.notifyDataSetChanged()
            }
        }


        refreshListener = object: EventListener2<ArrayList<StoriesContainer>> {
            // The containers argument is ignored; any refresh simply scrolls the row back to its
            // first item.
            override fun onEvent(eventType: Int, eventId: Int, containers: ArrayList<StoriesContainer>?) {
                scrollToStart()
            }
        }
    }

    fun scrollToStart() {
        (itemView as RecyclerView).scrollToPosition(0)
    }

    override fun bind(item: java.util.ArrayList<StoriesContainer>) {
        adapter.onRetry()
        // An empty list hides the row with GONE so it takes no space in the parent list.
        if (item.isEmpty()) {
            itemView.visibility = View.GONE
        } else {
            adapter.addItems(item)
            itemView.visibility = View.VISIBLE
        }
        // Sent on every bind of a DISCOVER row, including empty ones.
        if (sourceType == StoriesController.SourceType.DISCOVER) {
            StatsTracker.event("stories_discover_seen_in_feed").send()
        }
    }

    companion object Factory {

        /**
         * Discover rows are non-compact with canHide false, keep a transparent background and
         * forward clicks to host.
         */
        fun createForDiscover(group: ViewGroup, host: StoryPreviewHolder.OnStoryClickListener?): FeedHolder {
            return FeedHolder(
                group = group,
                host = host,
                config = StoryPreviewConfig(compact = false, canHide = false),
                tint = Color.TRANSPARENT,
                sourceType = StoriesController.SourceType.DISCOVER
            )
        }

        /**
         * Other rows get a white background, the caller's config and no click host.
         */
        fun create(
            group: ViewGroup,
            sourceType: StoriesController.SourceType,
            config: StoryPreviewConfig
        ): FeedHolder {
            return FeedHolder(
                group = group,
                host = null,
                config = config,
                tint = Color.WHITE,
                sourceType = sourceType
            )
        }
    }

    /**
     * It is an inner class so each StoryPreviewHolder it creates can receive the outer holder's
     * host and sourceType. Every position uses the same view type.
     */
    inner class StoriesAdapter(private val rv: RecyclerView, private val listener: StoryPreviewConfig) : ItemListAdapter<StoriesContainer, RecyclerView.ViewHolder>() {
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as StoryPreviewHolder).setItem(getItem(position))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return StoryPreviewHolder(parent, this, listener, host, sourceType)
        }

        /**
         * Scrolls to the first container whose ownerId matches, and does nothing when none
         * matches.
         */
        fun scrollToContainer(ownerId: Int) {
            for (i in 0 until itemCount) {
                val item = getItem(i)
                if (item.ownerId == ownerId) {
                    rv.scrollToPosition(i)
                    return
                }
            }
        }
    }
}
