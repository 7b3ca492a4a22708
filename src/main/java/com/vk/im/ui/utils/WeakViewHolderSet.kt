/*
 * Keeps a set of view holders backed by a WeakHashMap, so a holder drops out once nothing else
 * references it; add returns false for a holder that is already present.
 */
package com.vk.im.ui.utils

import android.support.annotation.MainThread
import android.support.v7.widget.RecyclerView
import java.util.Collections
import java.util.WeakHashMap

@MainThread
class WeakViewHolderSet<VH : RecyclerView.ViewHolder>() {
    val viewHolders: MutableSet<VH> = Collections.newSetFromMap<VH>(WeakHashMap())

    fun add(holder: VH): Boolean = viewHolders.add(holder)

    fun clear() = viewHolders.clear()
}
