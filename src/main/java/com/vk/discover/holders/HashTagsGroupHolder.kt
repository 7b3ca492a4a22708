package com.vk.discover.holders

import android.view.ViewGroup
import com.vk.dto.discover.DiscoverItem
import me.brasavel.appkit.utils.Dimens

/**
 * The hashtag list gets an extra Dimens.dp(8f) of bottom padding; a null item shows no hashtags.
 */
class HashTagsGroupHolder(group: ViewGroup) : GroupItemsHolder<Any, HashTagHolder>(group, Dimens.dp(8f)) {

    override fun getItems(item: DiscoverItem?) = item?.hashtags

    override fun createHolder(group: ViewGroup) = HashTagHolder(group)
}
