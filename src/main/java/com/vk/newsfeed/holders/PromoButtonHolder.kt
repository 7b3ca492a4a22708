/*
 * Base for newsfeed entry holders with a clickable row: the constructor registers the subclass,
 * which implements onClick, as the row's click listener.
 */
package com.vk.newsfeed.holders

import android.view.View
import android.view.ViewGroup
import com.vk.dto.newsfeed.entries.NewsEntry
import sova.ui.holder.BaseHolder
import sova.x.R

abstract class PromoButtonHolder<T : NewsEntry> : BaseHolder<T>, View.OnClickListener {

    constructor(layoutId: Int, parent: ViewGroup) : super(layoutId, parent) {
        itemView.setOnClickListener(this)
    }
}
