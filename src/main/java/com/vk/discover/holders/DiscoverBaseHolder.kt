/*
 * Base holder for Discover feed items, with shared helpers that send "discover_action" click
 * events to StatsTracker for posts and stories.
 */
package com.vk.discover.holders

import android.view.View
import android.view.ViewGroup
import com.vk.dto.discover.DiscoverItem
import com.vk.dto.stories.model.StoryEntry
import sova.x.data.StatsTracker
import sova.ui.holder.BaseHolder

abstract class DiscoverBaseHolder : BaseHolder<DiscoverItem> {

    var timestamp = 0L

    constructor(itemView: View, group: ViewGroup) : super(itemView, group)

    constructor(layoutResId: Int, group: ViewGroup) : super(layoutResId, group)

    companion object {

        private val defaultWidthRatio = 0.5f
        private val defaultHeightRatio = 0.5f

        // A null item still sends the event, with a null track_code; post_id is added only when
        // the item has a post, so ownerId 12 and postId 34 give "12_34".
        fun trackItemClick(item: DiscoverItem?) {
            StatsTracker.event("discover_action")
                .put("action", "clicked")
                .put("type", "post")
                .put("ref", "discover")
                .put("track_code", item?.trackCode)
                .apply {
                    item?.post?.let {
                        put("post_id", "${it.ownerId}_${it.postId}")
                    }
                }
                .send()
        }

        // Same event as trackItemClick, but typed "story" and never carrying a post_id.
        fun trackStoryClick(story: StoryEntry?) {
            StatsTracker.event("discover_action")
                .put("action", "clicked")
                .put("type", "story")
                .put("ref", "discover")
                .put("track_code", story?.trackCode)
                .send()
        }
    }
}
