/*
 * Hosts a discover stories row inside a bare FrameLayout that serves as the item view. On bind,
 * the row receives the item's stories. Story clicks are passed to trackStoryClick with the
 * container's preview story.
 */
package com.vk.discover.holders

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.ViewGroup
import android.widget.FrameLayout
import com.vk.core.drawable.TintedDrawable
import com.vk.core.util.Screen
import com.vk.dto.discover.DiscoverItem
import com.vk.dto.stories.model.StoriesContainer
import com.vk.navigation.Reloadable
import com.vk.stories.feed.FeedHolder
import com.vk.stories.feed.StoryPreviewHolder
import sova.x.R
import sova.x.ViewUtils

class DiscoverStoriesHolder2(
        group: ViewGroup
) : DiscoverBaseHolder(FrameLayout(group.context), group), Reloadable, StoryPreviewHolder.OnStoryClickListener {

    private val isTablet = Screen.isTablet(group.context)
    private val storiesHolder = FeedHolder.Factory.createForDiscover(group, this)
    /**
     * The background is white with a gray-tinted bottom scrim on top, and it is used only for
     * header blocks on phones.
     */
    private val background = LayerDrawable(arrayOf<Drawable>(
            ColorDrawable(Color.WHITE),
            TintedDrawable(ViewUtils.getDrawable(group.context, R.drawable.scrim_bottom_opaque), Color.parseColor("#e6e9eb"))
    ))

    /**
     * The item view starts empty, so the stories row has to be attached once here before any bind.
     */
    init {
        (itemView as FrameLayout).addView(storiesHolder.itemView)
    }

    override fun bind(model: DiscoverItem?) {
        val item = model as DiscoverItem
        storiesHolder.setItem(item.stories)
        if (item.layoutParams.isHeaderBlock && !isTablet) {
            itemView.background = background
        } else {
            // The background is reset to transparent because a reused holder may still carry the
            // header background.
            itemView.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    override fun onStoryClick(container: StoriesContainer) {
        trackStoryClick(container.previewStory)
    }

    override fun reload() {
        // A reloaded row starts again scrolled to its first story.
        storiesHolder.scrollToStart()
    }
}
