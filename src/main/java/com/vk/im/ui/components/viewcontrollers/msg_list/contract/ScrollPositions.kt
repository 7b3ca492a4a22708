/*
 * Gives ScrollController the list's layout: the first and last visible positions within a rect,
 * item ids and bounds, and a way to mark an item visible.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.contract

import android.graphics.Rect
import android.support.annotation.UiThread

@UiThread
interface ScrollPositions {
    fun findFirstVisiblePosition(visibleRect: Rect): Int
    fun getItemId(firstVisible: Int): Long
    fun getItemRect(lastVisible: Int, out: Rect): Boolean
    fun setItemVisible(position: Int, visible: Boolean)
    fun findLastVisiblePosition(visibleRect: Rect): Int
}
