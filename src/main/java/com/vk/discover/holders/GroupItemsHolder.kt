/*
 * Base holder for a titled Discover block that lists sub-items in a nested vertical RecyclerView.
 * Subclasses supply the list through getItems and the row holder through createHolder. Each bind
 * calls onRetry on the inner adapter, adds the new list and shows the title only when it is
 * non-empty.
 */
package com.vk.discover.holders

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.dto.discover.DiscoverItem
import com.vk.lists.ItemListAdapter
import me.brasavel.appkit.utils.Dimens
import sova.x.R
import sova.ui.holder.BaseHolder

abstract class GroupItemsHolder<ItemType, ItemHolder : BaseHolder<ItemType>> : DiscoverBaseHolder {

    /**
     * Property initializers run before the constructor body, so the adapter and views already
     * exist when the constructor wires them together.
     */
    private val adapter = ItemsAdapter()
    private val recyclerView = itemView.findViewById<RecyclerView>(R.id.recycle)
    private val titleView = itemView.findViewById<TextView>(R.id.text)

    constructor(
        group: ViewGroup,
        extraPaddingBottom: Int
    ) : super(R.layout.discover_group_items_holder, group) {
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = adapter
        recyclerView.isNestedScrollingEnabled = false
        // Bottom padding becomes Dimens.dp(4f) + extraPaddingBottom and replaces the layout's own value;
        // the other sides are kept.
        itemView.setPadding(
            itemView.paddingLeft,
            itemView.paddingTop,
            itemView.paddingRight,
            Dimens.dp(4f) + extraPaddingBottom
        )
    }

    abstract fun getItems(item: DiscoverItem?): List<ItemType>?

    abstract fun createHolder(group: ViewGroup): ItemHolder

    override fun bind(o: DiscoverItem?) {
        bindItem(o)
    }

    open fun bindItem(item: DiscoverItem?) {
        // onRetry is called on every bind before the new items are added; a null list from
        // getItems adds nothing.
        adapter.onRetry()
        getItems(item)?.let { adapter.addItems(it) }
        titleView.text = item?.title
        titleView.visibility = if (item?.title.isNullOrEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    private inner class ItemsAdapter : ItemListAdapter<ItemType, ItemHolder>() {

        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            // Every row uses the subclass holder, whatever the view type, and gets its item
            // through setItem.
            holder.setItem(getItem(position))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
            return createHolder(parent)
        }
    }
}
