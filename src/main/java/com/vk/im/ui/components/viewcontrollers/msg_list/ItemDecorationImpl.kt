/*
 * Adds vertical spacing between consecutive rows of the message list by setting only the bottom
 * inset of each item view. For each view it classifies its own entry as a TypeTop and the entry
 * below it as a TypeBottom. It then reads the pixel gap from OFFSET_TABLE at [bottom id][top id].
 * The last row gets no inset. Two adjacent special entries with the same message localId also get
 * none. Messages from the same sender less than two minutes apart are treated as a group.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list

import android.graphics.Rect
import android.support.annotation.UiThread
import android.support.v7.widget.RecyclerView
import android.view.View
import com.vk.core.util.Screen
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgListAdapter
import com.vk.im.ui.components.viewcontrollers.msg_list.entry.AdapterEntry
import java.util.concurrent.TimeUnit

@UiThread
class ItemDecorationImpl(private val adapter: MsgListAdapter) : RecyclerView.ItemDecoration() {
    private companion object {
        /**
         * Equals 120000 ms. Two messages exactly 120000 ms apart are not grouped, because the
         * comparison below is strict.
         */
        private val GROUP_INTERVAL_MS = TimeUnit.MINUTES.toMillis(2)

        /**
         * Has eight rows, indexed by TypeBottom id 0..7, and six columns, indexed by TypeTop id
         * 0..5. Values are converted to pixels once, when the companion is initialised. For
         * example, MSG_BUBBLE_GROUP (row 2) below MSG_BUBBLE (column 1) gives dpToPx(1), while
         * MSG_BUBBLE_ANY (row 1) gives dpToPx(5).
         */
        private val OFFSET_TABLE = arrayOf(
                intArrayOf(dpToPx(0), dpToPx(0), dpToPx(0), dpToPx(0), dpToPx(0), dpToPx(0)),
                intArrayOf(dpToPx(0), dpToPx(5), dpToPx(8), dpToPx(8), dpToPx(0), dpToPx(8)),
                intArrayOf(dpToPx(0), dpToPx(1), dpToPx(4), dpToPx(8), dpToPx(0), dpToPx(8)),
                intArrayOf(dpToPx(0), dpToPx(5), dpToPx(8), dpToPx(8), dpToPx(0), dpToPx(8)),
                intArrayOf(dpToPx(0), dpToPx(1), dpToPx(4), dpToPx(8), dpToPx(0), dpToPx(8)),
                intArrayOf(dpToPx(0), dpToPx(5), dpToPx(5), dpToPx(0), dpToPx(0), dpToPx(0)),
                intArrayOf(dpToPx(0), dpToPx(5), dpToPx(5), dpToPx(0), dpToPx(0), dpToPx(0)),
                intArrayOf(dpToPx(0), dpToPx(5), dpToPx(5), dpToPx(0), dpToPx(0), dpToPx(0)))

        private fun dpToPx(dp: Int) = Screen.dpToPx(dp)

        /**
         * id is used directly as the column index into OFFSET_TABLE, so ids must stay within 0..5
         * and match the column order.
         */
        enum class TypeTop(private val id: Int) {
            ETC(0),
            MSG_BUBBLE(1),
            MSG_FLAT(2),
            UNREAD(3),
            DATE(4),
            SERVICE(5);

            fun getId() = id
        }

        /**
         * id is used directly as the row index into OFFSET_TABLE, so ids must stay within 0..7 and
         * match the row order.
         */
        enum class TypeBottom(private val id: Int) {
            ETC(0),
            MSG_BUBBLE_ANY(1),
            MSG_BUBBLE_GROUP(2),
            MSG_FLAT_ANY(3),
            MSG_FLAT_GROUP(4),
            UNREAD(5),
            DATE(6),
            SERVICE(7);

            fun getId() = id
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Current position
        val position = parent.getChildAdapterPosition(view)
        // A view with no adapter position returns before outRect is touched, so no offset is set
        // for it.
        if (position == RecyclerView.NO_POSITION) {
            return
        }

        // When last entry - skip
        if (adapter.isLastPosition(position)) {
            return
        }

        // Get entries
        val entry = adapter.getEntryAt(position)!!
        // The !! relies on an entry existing at position + 1 whenever isLastPosition is false.
        val nextEntry = adapter.getEntryAt(position + 1)!!

        // Two special entries that share one message localId are left without a gap. The msg!!
        // calls require every special entry to carry a msg.
        if (entry.isSpecialType() && nextEntry.isSpecialType() && entry.msg!!.localId == nextEntry.msg!!.localId) {
            return
        }

        // Define an offset type (top entry)
        val top = when {
            entry.isSpecialType() -> if (isBubble(entry)) TypeTop.MSG_BUBBLE else TypeTop.MSG_FLAT
            entry.isHeaderType() -> TypeTop.UNREAD
            entry.isFooterType() -> TypeTop.DATE
            entry.isMessageBubble() -> TypeTop.SERVICE
            else -> TypeTop.ETC
        }

        // Define an offset type (bottom entry)
        val bottom: TypeBottom
        // Only when the next row is a special entry does the sender and time grouping apply. The
        // gap then depends on the next entry's bubble style and on whether it groups with the
        // current entry.
        if (nextEntry.isSpecialType()) {
            val isBubble = isBubble(nextEntry)

            val msg = entry.msg
            val nextMsg = nextEntry.msg
            var isGroupInterval = false
            if (msg != null && nextMsg != null) {
                val isNeighbour = msg.from == nextMsg.from
                // Times 0 and 119000 give a difference of 119000, which is under 120000, so with
                // the same sender the pair is grouped. Reversed order gives the same result
                // because of abs.
                val isCloseInTime = Math.abs(msg.time - nextMsg.time) < GROUP_INTERVAL_MS
                if (isNeighbour && isCloseInTime) {
                    isGroupInterval = true
                }
            }

            bottom = if (isBubble) {
                if (isGroupInterval) TypeBottom.MSG_BUBBLE_GROUP else TypeBottom.MSG_BUBBLE_ANY
            } else {
                if (isGroupInterval) TypeBottom.MSG_FLAT_GROUP else TypeBottom.MSG_FLAT_ANY
            }
        } else {
            bottom = when {
                nextEntry.isHeaderType() -> TypeBottom.UNREAD
                nextEntry.isFooterType() -> TypeBottom.DATE
                nextEntry.isMessageBubble() -> TypeBottom.SERVICE
                else -> TypeBottom.ETC
            }
        }

        // Calculate the bottom offset using a matrix offset[Bottom][Top]
        outRect.bottom = OFFSET_TABLE[bottom.getId()][top.getId()]
    }

    /**
     * Returns false only when the entry has a msg, has no fwdMsg, and has a viewType in the listed
     * set. Every other entry counts as a bubble, including one with a null msg.
     */
    private fun isBubble(entry: AdapterEntry): Boolean {
        val msg = entry.msg
        val fwdMsg = entry.fwdMsg
        val isFlat = msg != null && fwdMsg == null &&
                (entry.viewType == 52 || entry.viewType == 53
                        || entry.viewType == 56 || entry.viewType == 57
                        || entry.viewType == 65 || entry.viewType == 72)
        return !isFlat
    }
}
