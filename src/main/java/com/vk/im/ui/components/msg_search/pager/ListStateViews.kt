/*
 * Switches one page among three exclusive views: list, progress and empty. Each show method fades
 * the chosen view in only if it was hidden, makes it visible and makes the other two invisible.
 * hideAll hides all three. Whenever the list is hidden, its scrolling is stopped so a fling does
 * not continue out of sight.
 */
package com.vk.im.ui.components.msg_search.pager

import android.support.v7.widget.RecyclerView
import android.view.View

import com.vk.im.ui.ResourceIds
import com.vk.core.extensions.fadeIn
import com.vk.core.extensions.isHidden

class ListStateViews(view: View) {
    val progressView: View = view.findViewById<View>(ResourceIds.IdRes2.vkim_progress)
    private val emptyView: View = view.findViewById<View>(ResourceIds.IdRes2.vkim_empty)
    val recyclerView: RecyclerView = view.findViewById<RecyclerView>(ResourceIds.IdRes2.vkim_recycler_view)

    fun showRecycler() {
        if (recyclerView.isHidden()) {
            recyclerView.fadeIn(duration = 100L)
        }
        // Visibility is set after the fade check, so the list ends up visible whether or not a
        // fade ran.
        recyclerView.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps each view's space in the layout.
        progressView.visibility = View.INVISIBLE
        emptyView.visibility = View.INVISIBLE
    }

    fun showProgress() {
        if (progressView.isHidden()) {
            progressView.fadeIn(duration = 100L)
        }
        recyclerView.visibility = View.INVISIBLE
        recyclerView.stopScroll()
        progressView.visibility = View.VISIBLE
        emptyView.visibility = View.INVISIBLE
    }

    fun showEmpty() {
        if (emptyView.isHidden()) {
            emptyView.fadeIn(duration = 100L)
        }
        recyclerView.visibility = View.INVISIBLE
        recyclerView.stopScroll()
        progressView.visibility = View.INVISIBLE
        emptyView.visibility = View.VISIBLE
    }

    fun hideAll() {
        recyclerView.visibility = View.INVISIBLE
        recyclerView.stopScroll()
        progressView.visibility = View.INVISIBLE
        emptyView.visibility = View.INVISIBLE
    }
}
