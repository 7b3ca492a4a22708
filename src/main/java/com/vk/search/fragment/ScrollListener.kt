/*
 * Posts a ScrollEvent to the event bus whenever a drag starts on the list, and the fragment
 * answers it by hiding the keyboard.
 */
package com.vk.search.fragment

import android.support.v7.widget.RecyclerView

import com.vk.rxbinding.EventBus

internal class ScrollListener : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            EventBus.instance.post(RestoreSearchFragment.ScrollEvent())
        }
    }
}
