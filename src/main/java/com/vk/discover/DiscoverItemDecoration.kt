/*
 * Adds spacing around Discover list items by template. For each child it looks up the adapter item
 * by position: card-like templates get even side gaps and a small top gap, and GRID_MEDIA cells
 * get gaps that depend on their column and on whether the row above is also a grid. Every child,
 * even one with no valid item, then gets horizontalOffset added on both sides.
 */
package com.vk.discover

import android.content.res.Resources
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View
import com.vk.dto.discover.DiscoverItem
import com.vk.dto.discover.DiscoverItem.Template
import com.vk.extensions.DensityUtils

class DiscoverItemDecoration(
    private val itemSource: DiscoverAdapter,
    resources: Resources,
    private val horizontalOffset: Int
) : RecyclerView.ItemDecoration() {

    private val spaceMedium = DensityUtils.dpToPx(resources, 4f)
    private val spaceSmall = DensityUtils.dpToPx(resources, 2f)
    private val spaceNegative = DensityUtils.dpToPx(resources, -2f)
    /**
     * The negative gap doubled, used between stacked grid rows.
     */
    private val spaceNegativeDouble = spaceNegative * 2

    override fun getItemOffsets(rect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(rect, view, parent, state)
        val position = parent.getChildAdapterPosition(view)
        val item = if (itemSource.isValidPosition(position)) itemSource.getItem(position) else null
        if (item != null) {
            when (item.template) {
                Template.POST_MEDIA,
                Template.POST_TEXT,
                Template.HASHTAGS,
                Template.ARTICLES,
                Template.LIVE,
                Template.INFO,
                Template.ARTICLE -> {
                    rect.right += spaceMedium
                    rect.left += spaceMedium
                    rect.top += spaceSmall
                }
                Template.GRID_MEDIA -> {
                    // Column within the row: the first and last columns keep a 4dp outer edge and
                    // lose 2dp on the inner edge, while middle columns lose 2dp on both sides.
                    val columnIndex = item.layoutParams.indexInRow % DiscoverLayoutParams.COLUMN_COUNT
                    when (columnIndex) {
                        0 -> {
                            rect.right += spaceNegative
                            rect.left += spaceMedium
                        }
                        // If COLUMN_COUNT is 1 this equals 0 as well, and the first branch wins.
                        DiscoverLayoutParams.COLUMN_COUNT - 1 -> {
                            rect.right += spaceMedium
                            rect.left += spaceNegative
                        }
                        else -> {
                            rect.right += spaceNegative
                            rect.left += spaceNegative
                        }
                    }
                    // Item just above the first cell of this grid row
                    val previousPosition = position - item.layoutParams.indexInRow % DiscoverLayoutParams.COLUMN_COUNT - 1
                    val previousItem = if (itemSource.isValidPosition(previousPosition)) {
                        itemSource.getItem(previousPosition)
                    } else {
                        null
                    }
                    // A grid row directly under another grid row is pulled up by 4dp; the first
                    // grid row, or one after another template, gets 2dp instead.
                    rect.top += if (previousItem?.template == Template.GRID_MEDIA) {
                        spaceNegativeDouble
                    } else {
                        spaceSmall
                    }
                }
                else -> {
                }
            }
        }
        rect.left += horizontalOffset
        rect.right += horizontalOffset
    }
}
