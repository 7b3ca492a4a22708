/*
 * Feeds the recommendations RecyclerView from the base item list, or from a filtered copy while a
 * search query is set. Whenever the data changes, a registered observer rebuilds the filtered
 * list. applyFilter then sends its own change notice with the notifyOnChange guard turned off,
 * which stops the filter from re-running in a loop. Every position-based lookup (item, count, view
 * type, span, card flags) goes through getVisibleItem, so these lookups all follow the same list.
 * View types are Item.Type ordinals, and each ordinal maps to one holder class.
 */
package com.vk.friends.recommendations

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.vk.common.fragment.BaseFragment
import com.vk.lists.ItemListAdapter
import com.vk.stats.StatsSectionNames

import sova.x.R
import sova.x.RequestUserProfile
import sova.x.UserProfile
import sova.x.callbacks.AcceptListener
import sova.x.callbacks.ItemClickListener
import sova.ui.holder.BaseHolder
import sova.ui.holder.FriendRequestHolder
import sova.x.ui.holders.BackgroundHolder
import sova.x.ui.holders.TitleHolder
import sova.x.ui.recyclerview.ItemFlagsProvider

class RecommendationsAdapter(private val fragment: BaseFragment, private val profileClickListener: ItemClickListener<UserProfile>, private val acceptListener: AcceptListener<RequestUserProfile, Boolean>) : ItemListAdapter<Item, RecyclerView.ViewHolder>(), ItemFlagsProvider {
    /**
     * Null or empty means no filtering; the base list is shown.
     */
    private var searchQuery: String? = null
    private var users: List<UserProfile> = listOf()

    /**
     * Rebuilt from scratch by applyFilter; read only while searchQuery is non-empty.
     */
    private val filteredItems = ArrayList<Item>()
    /**
     * Turned off briefly so that applyFilter's own notify does not re-enter it through the
     * observer.
     */
    private var notifyOnChange = true

    init {
        // Any data change, including setUsers and base-list updates, re-runs the filter so that
        // filteredItems never goes stale.
        registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                if (notifyOnChange) {
                    applyFilter()
                }
            }
        })
    }

    override fun getItem(position: Int) = getVisibleItem(position)

    /** Cards: a title opens one, the row before the next title (or the last row) closes it. */
    override fun getItemFlags(position: Int): Int {
        val item = getVisibleItem(position) ?: return 0
        val next = getVisibleItem(position + 1)
        val opens = item.type == Item.Type.TITLE || position == 0
        val closes = next == null || next.type == Item.Type.TITLE
        // Bit 2 opens a card, bit 4 closes it, and bit 1 marks a middle row. For example, a title
        // followed by two rows gives 2, then 1, then 4 for the last row. A title with no rows
        // after it gets 2 or 4, that is 6.
        return (if (opens) 2 else 0) or (if (closes) 4 else 0) or (if (!opens && !closes) 1 else 0)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val f = holder as BaseHolder<Any>
        val item = getVisibleItem(position) ?: return

        when (item.type) {
            Item.Type.TITLE -> {
                (f as TitleHolder).setCounter(item.counter).setTitleRes(item.title)
            }
            Item.Type.REQUEST -> {
                (f as FriendRequestHolder).setItem(item.profile)
            }
            Item.Type.SPACE -> {
            }
            // Avatars are bound before setItem, which triggers the holder's bind.
            Item.Type.ICON_TEXT_USERS -> (f as RecommendationIconHolder).bindAvatars(users).setItem(item)
            else -> f.setItem(item)

        }
    }

    /**
     * viewType is an Item.Type ordinal from getItemViewType. UNKNOWN has no holder and throws.
     */
    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val f: BaseHolder<*>
        if (viewType == Item.Type.ICON_TEXT.ordinal) {
            f = RecommendationIconHolder(fragment, group)
        } else if (viewType == Item.Type.ICON_TEXT_USERS.ordinal) {
            f = RecommendationIconHolder(fragment, group)
        } else if (viewType == Item.Type.TITLE.ordinal) {
            f = TitleHolder.createTitleWithBadge(group)
        } else if (viewType == Item.Type.IMPORTS.ordinal) {
            f = RecommendationsHolder(fragment, group)
        } else if (viewType == Item.Type.REQUEST.ordinal) {
            f = FriendRequestHolder(group, StatsSectionNames.friendsSearch).withListeners(profileClickListener, acceptListener)
        } else if (viewType == Item.Type.SPACE.ordinal) {
            f = BackgroundHolder(group).setBackgroundRes(R.drawable.apps_top_padding_white_8)
        } else {
            throw RuntimeException("Unsupported type")
        }
        return f
    }

    /**
     * The notify reaches the observer, so the filter is rebuilt as well.
     */
    fun setUsers(users: List<UserProfile>) {
        this.users = users
        notifyDataSetChanged()
    }

    /**
     * A missing item maps to ordinal 0, which is ICON_TEXT.
     */
    override fun getItemViewType(position: Int): Int = getVisibleItem(position)?.let {
        it.type.ordinal
    } ?: 0

    /**
     * Rules are checked in order: the last row and IMPORTS get 4, a title gets 2, a row directly
     * before a title gets 4, and any other row gets 1. For example, with rows [title, a, b, title,
     * c], the spans are 2, 1, 4, 2, 4.
     */
    fun getSpanSize(position: Int): Int {
        val item = getVisibleItem(position) ?: return 0
        if (position == getItemCount() - 1) {
            return 4
        }
        if (item.type == Item.Type.TITLE) {
            return 2
        }
        if (item.type == Item.Type.IMPORTS) {
            return 4
        }
        getVisibleItem(position + 1)?.let {
            if (it.type == Item.Type.TITLE) {
                return 4
            }
        }
        return 1
    }

    fun setSearchQuery(searchQuery: String?) {
        // Setting the same query again is ignored, which avoids a needless rebuild and notify.
        if (this.searchQuery != searchQuery) {
            this.searchQuery = searchQuery
            applyFilter()
        }
    }

    override fun getItemCount(): Int {
        return if (searchQuery.isNullOrEmpty()) {
            super.getItemCount()
        } else {
            filteredItems.size
        }
    }

    /**
     * Out-of-range positions return null in filtered mode; getItemFlags and getSpanSize rely on
     * this to detect the end of the list.
     */
    fun getVisibleItem(position: Int): Item? {
        return if (searchQuery.isNullOrEmpty()) {
            super.getItem(position)
        } else if (position < filteredItems.size) {
            filteredItems[position]
        } else {
            null
        }
    }

    /**
     * Matching is a case-insensitive substring test on the profile's full name. Items with no
     * profile never match. Each matching profile with needsTitle pulls in the most recent title
     * once, ahead of it. For example, title T with Anna and Ivan and the query "an" gives [T,
     * Anna, Ivan], because lastTitle is cleared after the first match. With no query, the list
     * stays empty.
     */
    private fun applyFilter() {
        filteredItems.clear()
        val query = searchQuery?.toUpperCase()
        var lastTitle: Item? = null
        (0 until super.getSize()).forEach { position ->
            val item = super.getItem(position) as Item
            if (item.type == Item.Type.TITLE) {
                lastTitle = item
            }
            if (!query.isNullOrEmpty()) {
                val profile = item.profile
                val uname = profile?.fullName?.toUpperCase()
                if (uname?.contains(query) == true) {
                    if (profile!!.needsTitle && lastTitle != null) {
                        filteredItems.add(lastTitle!!)
                        lastTitle = null
                    }
                    filteredItems.add(item)
                }
            }
        }
        // Our own notification must not trigger the filter again
        notifyOnChange = false
        notifyDataSetChanged()
        // The guard is restored so that later data changes refilter again.
        notifyOnChange = true
    }
}
