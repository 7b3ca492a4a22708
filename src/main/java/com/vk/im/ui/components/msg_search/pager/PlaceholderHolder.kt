/*
 * RecyclerView holder that wraps a view and binds no data; it is created only through new.
 */
package com.vk.im.ui.components.msg_search.pager

import android.support.v7.widget.RecyclerView
import android.view.View

internal class PlaceholderHolder private constructor(view: View) :
    RecyclerView.ViewHolder(view) {
    companion object {
        fun new(view: View) = PlaceholderHolder(view)
    }
}
