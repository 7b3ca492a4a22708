package com.vk.extensions

import android.support.v7.widget.RecyclerView
import com.vk.lists.RecyclerPaginatedView
import sova.x.ui.ListAnimationHelper

/** The row animations of this list while it scrolls; the listener, when given, hears its scrolling too. */
fun RecyclerPaginatedView.createScrollHelper(listener: RecyclerView.OnScrollListener?): ListAnimationHelper {
    listener?.let { recyclerView.addOnScrollListener(it) }
    return ListAnimationHelper(recyclerView)
}
