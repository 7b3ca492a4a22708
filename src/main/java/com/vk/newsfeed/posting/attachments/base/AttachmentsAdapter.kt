/*
 * Adapts a list of attachment items for a RecyclerView, building item holders through a
 * HolderFactory and binding them by view type. Two optional delegates can be switched on: a header
 * delegate, whose holder comes from the factory's createHolder, and a progress delegate whose
 * selected index follows the current page. setHeaderVisible both registers the header delegate and
 * makes itemType report the header type at position 0, so header state should only change through
 * it.
 */
package com.vk.newsfeed.posting.attachments.base

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.vk.common.base.SelectionDelegate
import com.vk.lists.DelegatingAdapter

import sova.ui.holder.BaseHolder

import java.util.ArrayList

@Suppress("UNCHECKED_CAST")
class AttachmentsAdapter<T, VH : BaseHolder<T>>(
        private val holderFactory: HolderFactory<T, VH>
) : DelegatingAdapter<T>() {
    override fun createItemHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return holderFactory.createItemHolder(parent, viewType)
    }

    override fun bindItem(holder: RecyclerView.ViewHolder, position: Int) {
        // Only item rows are bound; the header row keeps its holder as created, and any other view
        // type is left unbound.
        when (getItemViewType(position)) {
            VIEW_TYPE_ITEM -> (holder as VH).setItem(getItem(position))
        }
    }

    override fun itemType(position: Int): Int {
        return if (headerVisible && position == 0) {
            VIEW_TYPE_HEADER
        } else {
            VIEW_TYPE_ITEM
        }
    }


    /**
     * Progress callback
     */

    private var page: Int = 0
    private val progressCallback = SelectionDelegate<T>()

    fun getPage(): Int {
        return page
    }

    fun setPage(page: Int) {
        this.page = page
        progressCallback.selectedIndex = page
        // Refreshes up to three rows starting one before the new page: page 4 refreshes rows 3 to
        // 5, page 0 starts at row 0, and the count is capped by itemCount.
        notifyItemRangeChanged(Math.max(page - 1, 0), Math.min(3, itemCount))
    }

    private var progressVisible: Boolean = false
    fun isProgressVisible(): Boolean {
        return progressVisible
    }

    /**
     * The progress delegate is registered only while progress is visible, so setPage changes its
     * selected index even while it is not shown.
     */
    fun setProgressVisible(progressVisible: Boolean) {
        this.progressVisible = progressVisible
        if (progressVisible) {
            addDelegate(progressCallback)
        } else {
            removeDelegate(progressCallback)
        }
    }

    /**
     * Built-in header
     */

    private val headerCallback = HeaderCallbacks(holderFactory as HolderFactory<T, BaseHolder<T>>)
    private var headerVisible: Boolean = false

    fun setHeaderVisible(headerVisible: Boolean) {
        this.headerVisible = headerVisible
        if (headerVisible) {
            addDelegate(headerCallback)
        } else {
            removeDelegate(headerCallback)
        }
    }

    /**
     * Builds a new list with every null entry dropped, so changing the result never changes the
     * adapter's own data.
     */
    override fun getItems(): ArrayList<T> {
        val items = super.getItems()
        val itemsResult = ArrayList<T>(items.size)
        for (item in items) {
            item?.let {
                itemsResult.add(it)
            }
        }
        return itemsResult
    }

    /**
     * Header delegate: the only match it reports is through matchesFirst, and bindViewHolder
     * leaves the holder as the factory created it.
     */
    private class HeaderCallbacks<T>(
            private val holderFactory: HolderFactory<T, BaseHolder<T>>
    ) : DelegatingAdapter.AdapterDelegate<T> {
        override fun getViewType(): Int {
            return VIEW_TYPE_HEADER
        }

        override fun createViewHolder(parent: ViewGroup): RecyclerView.ViewHolder? {
            return holderFactory.createHolder(parent)
        }

        override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        }

        override fun matchesFirst(item: T): Boolean {
            return true
        }

        override fun matchesLast(item: T): Boolean {
            return false
        }

        override fun matchesAt(item: T, prev: T, position: Int, count: Int): Boolean {
            return false
        }
    }

    companion object {
        private const val VIEW_TYPE_ITEM = 0
        private const val VIEW_TYPE_HEADER = 1
    }
}
