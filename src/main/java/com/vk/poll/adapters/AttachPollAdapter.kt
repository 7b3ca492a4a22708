/*
 * Recycler adapter that gives every position the same holder, AttachPollViewHolder; binding casts
 * the holder back and passes it the item at that position through setItem.
 */
package com.vk.poll.adapters

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.vk.lists.ItemListAdapter

class AttachPollAdapter : ItemListAdapter<Any, RecyclerView.ViewHolder>() {
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as AttachPollViewHolder).setItem(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return AttachPollViewHolder(parent)
    }
}
