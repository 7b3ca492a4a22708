package com.vk.im.ui.components.viewcontrollers.msg_list.scroll

import android.graphics.Rect
import android.support.annotation.UiThread
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgListAdapter
import com.vk.im.ui.components.viewcontrollers.msg_list.contract.ScrollPositions

/**
 * Помощник для определения позиции списка по элементам
 */
@UiThread
class ListPositionHelper(
    private val list: RecyclerView,
    private val layoutManager: LinearLayoutManager,
    private val adapter: MsgListAdapter
) : ScrollPositions {

    /**
     * Returns the adapter position of the first child that vertically overlaps rect. Returns -1
     * when no child overlaps.
     */
    override fun findFirstVisiblePosition(rect: Rect): Int {
        // Проверяем вью и завершаем после первого подходящего
        var holderPosition = -1
        for (i in 0 until list.childCount) {
            val holder = list.getChildAt(i)
            if (isAbove(holder, rect)) continue
            // The scan takes children in child order as top to bottom. The first child that starts
            // below the area ends the search with -1, and later children are not checked.
            if (isBelow(holder, rect)) return -1

            holderPosition = list.getChildAdapterPosition(holder)
            break
        }

        return holderPosition
    }

    /**
     * Skips overlapping children whose entry is not a footer and returns the first footer among
     * them. Returns -1 when there is none, or when a child below the area is reached first.
     */
    override fun findLastVisiblePosition(rect: Rect): Int {
        // Ищем первую видимую вью, у записи которой isFooterType
        for (i in 0 until list.childCount) {
            val holder = list.getChildAt(i)
            if (isAbove(holder, rect)) continue
            if (isBelow(holder, rect)) return -1

            val holderPosition = list.getChildAdapterPosition(holder)
            val entry = adapter.getEntryAt(holderPosition)
            // A null entry counts as not a footer, so the scan moves on.
            if (entry?.isFooterType == true) {
                return holderPosition
            }
        }

        return -1
    }

    override fun getItemId(position: Int): Long {
        return adapter.getEntryMsgId(position)
    }

    /**
     * Decorated bounds include item decoration insets. Returns false and leaves rect untouched
     * when the position is not laid out.
     */
    override fun getItemRect(position: Int, rect: Rect): Boolean {
        val holder = layoutManager.findViewByPosition(position) ?: return false
        rect.set(
                layoutManager.getDecoratedLeft(holder),
                layoutManager.getDecoratedTop(holder),
                layoutManager.getDecoratedRight(holder),
                layoutManager.getDecoratedBottom(holder)
        )
        return true
    }

    override fun setItemVisible(position: Int, visible: Boolean) {
        adapter.setHolderSelected(position, visible)
    }

    /**
     * Comparisons are strict, so a child whose edge only touches the area still counts as
     * overlapping.
     */
    private fun isAbove(holder: View, area: Rect): Boolean {
        return layoutManager.getDecoratedBottom(holder) < area.top
    }

    private fun isBelow(holder: View, area: Rect): Boolean {
        return layoutManager.getDecoratedTop(holder) > area.bottom
    }
}
