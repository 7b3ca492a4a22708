/*
 * Makes the items of a LinearLayoutManager list overlap by giving each item whose layout position
 * is not 0 a negative offset of spacing on its leading or trailing edge. The constructor also
 * installs an identity drawing order, so later children draw over earlier ones.
 */
package com.vk.core.ui

import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

class OverlapItemDecoration(view: RecyclerView, private val spacing: Int, private val leading: Boolean = true) : RecyclerView.ItemDecoration() {

    private object ChildOrderInstance : RecyclerView.ChildDrawingOrderCallback {
        override fun onGetChildDrawingOrder(childCount: Int, i: Int) = i
    }

    init {
        view.setChildDrawingOrderCallback(ChildOrderInstance)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.setEmpty()
        val lm = parent.layoutManager as? LinearLayoutManager ?: return
        val childPos = parent.getChildLayoutPosition(view)
        // The first item keeps a zero offset; with spacing 8 and leading true, each later item
        // shifts 8 px back over its predecessor.
        if (childPos == 0) {
            return
        }
        when (lm.orientation) {
            LinearLayoutManager.HORIZONTAL -> if (leading) outRect.left = -spacing else outRect.right = -spacing
            else                           -> if (leading) outRect.top = -spacing else outRect.bottom = -spacing
        }
    }
}
