/*
 * Lists the articles of a grouped news item and logs a "grouped_news_action" seen event for it.
 */
package com.vk.discover.holders

import android.view.ViewGroup
import com.vk.dto.discover.DiscoverItem
import me.brasavel.appkit.utils.Dimens
import sova.x.data.StatsTracker

/**
 * The group of articles gets an extra Dimens.dp(6f) of bottom padding.
 */
class NewsGroupHolder(group: ViewGroup) : GroupItemsHolder<Any, ArticleHolder>(group, Dimens.dp(6f)) {
    override fun getItems(item: DiscoverItem?) = item?.articles

    override fun createHolder(group: ViewGroup) = ArticleHolder(group)

    override fun bindItem(item: DiscoverItem?) {
        super.bindItem(item)
        // Runs after the list is filled, on every bind.
        markSeen(item)
    }

    companion object {
        fun markSeen(item: DiscoverItem?) {
            // The flag stored in the post's extras makes the event go out only once per post; with
            // no post or no extras the check fails and nothing is stored.
            if (item?.post?.extras?.containsKey("extras_key_entry_seen") == true) return
            StatsTracker.event("grouped_news_action")
                .put("type", item?.post?.groupedType)
                .put("action", "seen")
                .put("track_code", item?.post?.trackCode)
                .send()
            item?.post?.extras?.putBoolean("extras_key_entry_seen", true)
        }
    }
}
