package com.vk.newsfeed.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import sova.x.NewsEntry

/**
 * A row of a feed list that shows a part of one entry; the rows of one entry share it.
 */
abstract class EntryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var entry: NewsEntry? = null
}
