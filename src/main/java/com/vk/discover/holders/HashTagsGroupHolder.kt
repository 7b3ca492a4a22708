package com.vk.discover.holders

import android.view.ViewGroup
import com.vk.dto.discover.DiscoverItem
import me.brasavel.appkit.b.e

/**
 * The hashtag list gets an extra e.a(8f) of bottom padding; a null item shows no hashtags.
 */
class HashTagsGroupHolder(group: ViewGroup) : GroupItemsHolder<Any, HashTagHolder>(group, e.a(8f)) {

    override fun getItems(item: DiscoverItem?) = item?.hashtags

    override fun createHolder(group: ViewGroup) = HashTagHolder(group)
}
