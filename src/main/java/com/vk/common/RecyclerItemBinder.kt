/*
 * Base class that holds a RecyclerView together with a listener told about item events and about
 * the list becoming empty.
 */
package com.vk.common

import android.support.v7.widget.RecyclerView

abstract class RecyclerItemBinder(val recyclerView: RecyclerView, val listener: RecyclerItemListener) {
    interface RecyclerItemListener {
        fun onItemEvent(event: Any, id: Long)
        fun onListEmpty()
    }
}
