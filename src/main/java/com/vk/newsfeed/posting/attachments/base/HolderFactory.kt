/*
 * Builds holders for AttachmentsAdapter: createHolder for the header row, createItemHolder for
 * item rows of a given view type.
 */
package com.vk.newsfeed.posting.attachments.base

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import sova.ui.holder.BaseHolder

interface HolderFactory<T, out VH : BaseHolder<T>> {
    fun createHolder(parent: ViewGroup): RecyclerView.ViewHolder?
    fun createItemHolder(parent: ViewGroup, viewType: Int): VH
}
