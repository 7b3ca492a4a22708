/*
 * Holds each discover item's grid placement (span width, aspect ratio, position in its row and
 * header flag) and writes it to and reads it from a Serializer in a fixed field order. The
 * companion picks a cover image size for the screen. It also arranges a feed so that consecutive
 * GRID_MEDIA items fill two-column rows, and turns leftovers that cannot complete a row into
 * POST_MEDIA items.
 */
package com.vk.discover

import android.util.DisplayMetrics
import com.vk.core.serialize.Serializer
import com.vk.dto.common.ImageSize
import com.vk.dto.discover.DiscoverItem
import sova.x.data.VKList

class DiscoverLayoutParams(var spanWidth: Int = DEFAULT_SPAN_WIDTH,
                           ratio: Float = 0f,
                           var indexInRow: Int = 0,
                           var isHeaderBlock: Boolean = false) : Serializer.StreamParcelableAdapter() {

    var ratio: Float = ratio

    /**
     * The field order must match the constructor arguments read in CREATOR: int, float, int,
     * boolean.
     */
    override fun serializeTo(serializer: Serializer) = with(serializer) {
        writeInt(spanWidth)
        writeFloat(ratio)
        writeInt(indexInRow)
        writeBoolean(isHeaderBlock)
    }

    override fun equals(other: Any?): Boolean = if (this === other) {
        true
    } else {
        // Ratios are compared with Float.compare, which agrees with the ratio.hashCode used in
        // hashCode.
        other is DiscoverLayoutParams
                && spanWidth == other.spanWidth
                && java.lang.Float.compare(ratio, other.ratio) == 0
                && indexInRow == other.indexInRow
                && isHeaderBlock == other.isHeaderBlock
    }

    override fun hashCode(): Int {
        var result = spanWidth
        result = 31 * result + ratio.hashCode()
        result = 31 * result + indexInRow
        result = 31 * result + if (isHeaderBlock) 1 else 0
        return result
    }

    override fun toString(): String {
        return "DiscoverLayoutParams(spanWidth=$spanWidth, ratio=$ratio, indexInRow=$indexInRow, isHeaderBlock=$isHeaderBlock)"
    }

    companion object {

        const val COLUMN_COUNT = 2

        const val DEFAULT_SPAN_WIDTH = COLUMN_COUNT

        @JvmField
        val CREATOR: Serializer.Creator<DiscoverLayoutParams> = object : Serializer.CreatorAdapter<DiscoverLayoutParams>() {

            override fun createFromSerializer(s: Serializer) =
                    DiscoverLayoutParams(s.readInt(), s.readFloat(), s.readInt(), s.readBoolean())

            override fun newArray(size: Int) = arrayOfNulls<DiscoverLayoutParams>(size)

        }


        fun getCoverSize(metrics: DisplayMetrics,
                         item: DiscoverItem): ImageSize? {
            // The target width is 80% of the shorter screen side. On a 1080 by 1920 pixel screen
            // that is 864, halved to 432 for GRID_MEDIA items that share a row.
            var minWidth = (Math.min(metrics.widthPixels, metrics.heightPixels) * 0.8f).toInt()

            val cover = item.cover
            if (cover != null) {
                when (item.template) {
                    DiscoverItem.Template.GRID_MEDIA -> minWidth /= COLUMN_COUNT
                    else -> {
                    }
                }

                return cover.findClosestByWidth(minWidth)
            }

            // Items without a cover yield null.
            return null
        }


        fun layoutItems(list: VKList<DiscoverItem>): VKList<DiscoverItem> {
            val layoutedList = VKList<DiscoverItem>()
            layoutedList.nextFrom = list.nextFrom

            val gridRow = ArrayList<DiscoverItem>()
            for (item in list) {
                when (item.template) {
                    DiscoverItem.Template.GRID_MEDIA -> {
                        // Passing null makes this call do nothing, so consecutive grid items keep
                        // accumulating in gridRow.
                        flushGridRow(layoutedList, null)
                        gridRow.add(item)
                    }

                    else -> {
                        // Any other template ends the current run of grid items, and the run is
                        // flushed before this item so feed order is kept.
                        flushGridRow(layoutedList, gridRow)
                        layoutedList.add(item)
                    }
                }
            }
            // Flushes a run of grid items left at the end of the feed.
            flushGridRow(layoutedList, gridRow)

            return layoutedList
        }

        private fun flushGridRow(list: VKList<DiscoverItem>, gridRow: ArrayList<DiscoverItem>?) {
            if (gridRow != null && gridRow.isNotEmpty()) {
                // DEFAULT_SPAN_WIDTH equals COLUMN_COUNT, so this is 1 and each grid item spans
                // one column.
                val rowSpan = DEFAULT_SPAN_WIDTH / COLUMN_COUNT

                // Rounds down to whole rows: five grid items give 4, and the fifth becomes a
                // POST_MEDIA item.
                val fullRowSize = gridRow.size / COLUMN_COUNT * COLUMN_COUNT

                for ((index, item) in gridRow.subList(0, fullRowSize).withIndex()) {
                    item.layoutParams.ratio = 1f
                    item.layoutParams.spanWidth = rowSpan
                    item.layoutParams.indexInRow = index
                }
                list.addAll(gridRow.subList(0, fullRowSize))

                // Items that don't fill a whole row are shown as regular media posts
                var index = fullRowSize
                val indexCount = gridRow.size
                while (index < indexCount) {
                    gridRow[index].template = DiscoverItem.Template.POST_MEDIA
                    list.add(gridRow[index])
                    index++
                }

                // Cleared so the same list can collect the next run.
                gridRow.clear()
            }
        }
    }
}
