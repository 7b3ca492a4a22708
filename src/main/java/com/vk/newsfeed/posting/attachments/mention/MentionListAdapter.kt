/*
 * Base adapter for mention lists that binds each row through UserAndGroupHolder. It keeps a
 * SelectionDelegate whose selected index is set by setSelectedIndex and whose presence among the
 * delegates is set by setFooterVisible.
 */
package com.vk.newsfeed.posting.attachments.mention

import android.support.v7.widget.RecyclerView
import com.vk.common.base.SelectionDelegate
import com.vk.lists.DelegatingAdapter
import com.vk.newsfeed.posting.attachments.base.ItemCallback

abstract class MentionListAdapter<T> internal constructor (private val itemClickListener: ItemCallback<in T>) : DelegatingAdapter<T>() {

    private var selectedIndex = 0
    private val dataSet = SelectionDelegate<T>()
    private var footerVisible = false

    protected fun getItemClickListener() = itemClickListener


    fun setSelectedIndex(index: Int) {
        selectedIndex = index
        dataSet.selectedIndex = selectedIndex
        // Refreshes up to three rows, starting one row before the index. For index 5 that is
        // positions 4 to 6, and for index 0 the range starts at 0.
        notifyItemRangeChanged(Math.max(index - 1, 0), Math.min(3, itemCount))
    }

    fun setFooterVisible(visible: Boolean) {
        footerVisible = visible
        if (footerVisible) {
            addDelegate(dataSet)
        } else {
            removeDelegate(dataSet)
        }
    }


    override fun bindItem(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as UserAndGroupHolder<T>).setItem(getItem(position))
    }
}
