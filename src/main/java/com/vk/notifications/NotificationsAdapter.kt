/*
 * Feeds NotificationItem rows to a RecyclerView, binding each through a NotificationViewHolder
 * that gets this adapter as its click listener. updateNotification removes rows that match the
 * given item, and addNotification swaps a matching row for the given item. Both match rows through
 * isSameItem.
 */
package com.vk.notifications

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.vk.dto.notifications.NotificationItem
import com.vk.lists.ItemListAdapter
import com.vk.lists.ListUtils
import sova.x.ui.recyclerview.ItemFlagsProvider

class NotificationsAdapter : ItemListAdapter<NotificationItem, RecyclerView.ViewHolder>(), NotificationClickListener, ItemFlagsProvider {
    private class ItemMatcher(private val item: NotificationItem) : ListUtils.Predicate2<NotificationItem> {
        override fun test(resultClass: NotificationItem) = resultClass.isSameItem(item)
    }

    /**
     * Every position reports the same flag value, 1, whatever its item.
     */
    override fun getItemFlags(position: Int) = 1

    override fun updateNotification(item: NotificationItem) {
        removeItemWhere(ItemMatcher(item))
    }

    override fun addNotification(item: NotificationItem) {
        replaceItemWhere({ it.isSameItem(item) }, item)
    }

    override fun onBindViewHolder(vh: RecyclerView.ViewHolder, position: Int) {
        (vh as NotificationViewHolder).bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            NotificationViewHolder(this, parent.context)
}
