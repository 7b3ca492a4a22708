/*
 * Shows Target items as a list of author rows with at most one marked selected, and passes row
 * clicks to OnAuthorSelectListener. The selected flag is written into each Target as it is bound,
 * so changing the selection only needs the old and new positions rebound.
 */
package com.vk.newsfeed.posting.viewpresenter.header

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.vk.lists.ItemListAdapter
import com.vk.sharing.target.Target
import com.vk.sharing.view.TargetView

import sova.ui.holder.BaseHolder

class AuthorsAdapter(private val listener: OnAuthorSelectListener) : ItemListAdapter<Target, AuthorsAdapter.AuthorViewHolder>() {

    /**
     * -1 means no row is selected yet.
     */
    private var selectedIndex = -1

    override fun onBindViewHolder(holder: AuthorViewHolder, position: Int) {
        holder.setItem(getItem(position).apply {
            selected = position == selectedIndex
        })
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int) = AuthorViewHolder(group, listener)

    fun setSelectedTarget(target: Target) {
        val index = items.items.indexOf(target)
        // A target that is not in the list leaves the current selection as it is.
        if (index == -1) return
        val previousSelectedIndex = selectedIndex

        selectedIndex = index

        notifyItemChanged(previousSelectedIndex)
        notifyItemChanged(selectedIndex)
    }

    class AuthorViewHolder(group: ViewGroup, private val listener: OnAuthorSelectListener) : BaseHolder<Target>(TargetView(group.context)) {
        private val targetView = itemView as TargetView

        init {
            targetView.setIconContentDescription(null)
            targetView.setOnClickListener {
                // A click is forwarded only once the holder has an item bound.
                item?.let { listener.onAuthorSelected(it) }
            }
        }

        override fun bind(target: Target) {
            targetView.setTarget(target)
        }
    }
}
