/*
 * Builds the pull-to-refresh list for RecyclerPaginatedView from a layout resource. The inflated
 * refresh layout and list are stored in the inherited swipeRefreshLayout and recyclerView fields,
 * and the refresh layout is returned as the view to attach.
 */
package com.vk.newsfeed

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View

import com.vk.lists.RecyclerPaginatedView

import me.brasavel.appkit.views.UsableRecyclerView

import sova.x.R

class UsableRecyclerPaginatedView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RecyclerPaginatedView(context, attrs, defStyleAttr) {
    override fun createSwipeRefreshLayout(context: Context?, attrs: AttributeSet?): View {
        val inflater = LayoutInflater.from(context)

        // attachToRoot is false, so the returned view is not added here and is placed by whoever
        // receives it.
        val viewRoot = inflater.inflate(R.layout.view_usable_recycler_paginated, this, false)
        swipeRefreshLayout = viewRoot.findViewById(R.id.swipe_refresh_layout) as SwipeRefreshLayout
        recyclerView = viewRoot.findViewById(R.id.list) as RecyclerView

        val typedValue = TypedValue()
        // A null context gives a null array, which leaves the refresh colors unchanged. Otherwise
        // index 0 holds the colorAccent value, falling back to 0, and the array is recycled after
        // use.
        val typedArray = context?.obtainStyledAttributes(typedValue.data, intArrayOf(R.attr.colorAccent))
        if (typedArray != null) {
            swipeRefreshLayout.setColorSchemeColors(typedArray.getColor(0, 0))
            typedArray.recycle()
        }
        (recyclerView as? UsableRecyclerView)?.setDrawSelectorOnTop(true)

        return swipeRefreshLayout
    }
}
