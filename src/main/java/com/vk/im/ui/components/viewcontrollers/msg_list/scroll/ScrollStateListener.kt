package com.vk.im.ui.components.viewcontrollers.msg_list.scroll

import android.support.annotation.UiThread
import android.support.v7.widget.RecyclerView
import com.vk.im.ui.components.viewcontrollers.msg_list.contract.ScrollController

@UiThread
internal class ScrollStateListener(
    private val controller: ScrollController
) : RecyclerView.OnScrollListener() {

    private var scrolling = false

    /**
     * Dragging and settling both count as scrolling. Only the return to idle reports a visibility
     * change with false.
     */
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        scrolling = newState != RecyclerView.SCROLL_STATE_IDLE
        if (!scrolling) {
            controller.updateOnVisibilityChange(false)
        }
    }

    /**
     * RecyclerView also calls onScrolled while idle, for example after layout or scrollToPosition.
     * Those calls report visibility instead of scroll.
     */
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (scrolling) {
            controller.updateOnScroll()
        } else {
            controller.updateOnVisibilityChange(true)
        }
    }
}
