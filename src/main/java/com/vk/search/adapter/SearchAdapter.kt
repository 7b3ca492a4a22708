/*
 * Maps search results to RecyclerView holders by an integer view type. itemType reads each item's
 * getSize() as its type, createItemHolder builds the holder for that type, and bindItem casts the
 * item to the model that holder expects. The companion constants are the one agreed set of type
 * codes, shared with the fragment and with the delegates that place header rows.
 */
package com.vk.search.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.vk.common.base.Measurable
import com.vk.dto.discover.tiles.LinkItem
import com.vk.dto.discover.tiles.TextItem
import com.vk.dto.discover.tiles.UserItem
import com.vk.dto.discover.tiles.UserListItem
import com.vk.lists.DelegatingAdapter
import com.vk.search.holder.HorizontalListHolder
import com.vk.search.holder.LinkHolder
import com.vk.search.holder.ProfileSearchHolder
import com.vk.search.holder.SuggestionHolder

open class SearchAdapter : DelegatingAdapter<Measurable>() {

    /**
     * Returns null for the two header types and for any unknown code; AllSearchAdapter registers
     * delegates whose getViewType returns the header codes.
     */
    override fun createItemHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder? {
        if (type == getProfileType()) {
            return ProfileSearchHolder(this, parent)
        } else if (type == getProfileListType()) {
            return HorizontalListHolder(parent)
        } else if (type == getLinkType()) {
            return LinkHolder(parent)
        } else if (type == getSuggestType()) {
            return SuggestionHolder(parent)
        }

        return null
    }

    /**
     * Each holder class implies one item class, so an item whose getSize() code does not match its
     * actual class fails here with ClassCastException.
     */
    final override fun bindItem(holder: RecyclerView.ViewHolder, position: Int) {
        var item = getItem(position)

        if (holder is ProfileSearchHolder) holder.bindItem(item as UserItem)
        else if (holder is HorizontalListHolder) holder.bind(item as UserListItem)
        else if (holder is LinkHolder) holder.setItem(item as TextItem)
        else if (holder is SuggestionHolder) holder.setItem(item as LinkItem)
    }


    /**
     * Example: an item whose getSize() returns 1 gets the profile-list holder,
     * HorizontalListHolder.
     */
    final override fun itemType(position: Int): Int {
        return getItem(position).getSize()
    }

    companion object {
        private val TYPE_PROFILE = 0
        private val TYPE_PROFILE_LIST = 1
        private val TYPE_SUGGEST_HEADER = 2
        private val TYPE_RECENT_HEADER = 3
        private val TYPE_LINK = 4
        private val TYPE_SUGGEST = 5

        fun getProfileType(): Int {
            return TYPE_PROFILE
        }

        fun getProfileListType(): Int {
            return TYPE_PROFILE_LIST
        }

        fun getSuggestHeaderType(): Int {
            return TYPE_SUGGEST_HEADER
        }

        fun getRecentHeaderType(): Int {
            return TYPE_RECENT_HEADER
        }

        fun getLinkType(): Int {
            return TYPE_LINK
        }

        fun getSuggestType(): Int {
            return TYPE_SUGGEST
        }
    }
}
