/*
 * Lists the view-side operations ScrollController calls on the UI thread: scrolling, the top item
 * id, the visible area, the fab and the loading state.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.contract

import android.graphics.Rect
import android.support.annotation.UiThread

@UiThread
interface ScrollCallback {
    fun scrollToPosition(position: Int)
    fun setTopItemId(topItemId: Long)
    fun getVisibleRect(out: Rect)
    fun setFabVisible(visible: Boolean)
    fun showFab(show: Boolean, animated: Boolean)
    fun isAtBottom(): Boolean
    fun setLoading(loading: Boolean)
}
