/*
 * Pauses stickers in every scroll state other than idle and resumes them on idle. An onScrolled
 * call with zero deltas, which RecyclerView sends after a layout, resets the adapter.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list

import android.support.v7.widget.RecyclerView

class MsgListScrollListener(private val presenter: MsgListController) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        val isIdle = newState == RecyclerView.SCROLL_STATE_IDLE
        presenter.setStickersPaused(!isIdle)
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        if (dx == 0 && dy == 0){
            presenter.resetAdapter()
        }
    }
}
