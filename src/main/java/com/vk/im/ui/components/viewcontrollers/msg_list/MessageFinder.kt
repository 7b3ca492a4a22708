/*
 * Picks a message above the bottom edge of a RecyclerView, given the first and last visible
 * adapter positions. If the last visible entry is the final entry and a message, its msg is
 * returned at once. Otherwise the scan runs upward.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.vk.im.engine.models.messages.Msg
import com.vk.im.ui.components.viewcontrollers.msg_list.entry.EntryList

object MessageFinder {
    @JvmStatic
    fun findMessageAbove(manager: LinearLayoutManager, view: RecyclerView, entries: EntryList, firstPosition: Int, lastPosition: Int): Msg? {
        val lastItem = entries.getOrNull(lastPosition)
        if (lastPosition == entries.size() - 1) {
            if (lastItem!!.isMessage) {
                return lastItem.msg
            }
        }
        // Look upwards for an entry of another message whose view ends above the bottom of the list
        var i = lastPosition - 1
        while (i >= firstPosition) {
            val msgItem = entries.getOrNull(i)
            val pos = manager.findViewByPosition(i)
            val isDifferentMsgItem = (msgItem == null || msgItem.msgId != lastItem!!.msgId)
            // A position with no laid-out view gets Integer.MAX_VALUE, so it never qualifies. A
            // null entry passes the id check but yields null.
            val isEnoughTopSpace = (pos?.bottom ?: Integer.MAX_VALUE) < view.height
            if (isDifferentMsgItem && isEnoughTopSpace) {
                return msgItem?.msg
            }
            i--
        }
        return null
    }

}
