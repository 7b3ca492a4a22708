/*
 * Flattens sticker data into one RecyclerView list: a favorites section, a recents section, then
 * one section per stock pack, each a header row followed by its sticker rows. rebuildItems builds
 * the whole list. addRecent and setFavorites patch the top sections in place, using favoriteCount
 * and recentCount (both include their header row) to find them. isHeader, getHeaderValue and
 * getPositionForScroll serve StickersRecyclerView for headers and fast scroll, and the fast-scroll
 * lookup also marks the attached tracker.
 */
package com.vk.stickers

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.vk.core.util.AppContextHolder
import com.vk.dto.stickers.StickerItem
import com.vk.dto.stickers.StickerStockItem
import com.vk.emoji.EmojiHeaderPolicy
import com.vk.lists.ItemListAdapter
import com.vk.lists.ListUtils
import com.vk.stickers.callbacks.StickerCallbacks
import com.vk.stickers.holders.CaptionHolder
import com.vk.stickers.holders.StickerHeaderHolder
import com.vk.stickers.holders.StickerImageHolder
import com.vk.stickers.items.RecyclerItem
import com.vk.stickers.items.StickerBuyItem
import com.vk.stickers.items.StickerHeaderItem
import com.vk.stickers.items.StickerListItem

class StickersAdapter : ItemListAdapter<RecyclerItem, RecyclerView.ViewHolder>(), EmojiHeaderPolicy,
    StickersRecyclerView.HeaderInfoProvider {

    /**
     * Row counts of the top sections, header included: favorites fill rows 0 to favoriteCount-1
     * and recents follow straight after.
     */
    private var recentCount = 0
    private var favoriteCount = 0
    private var tracker: KeyboardTracker? = null
    private var listener: StickerCallbacks? = null

    // View types: 0 = caption header, 1 = sticker, 2 = buyable pack header
    override fun getItemViewType(position: Int): Int {
        return getItem(position).size
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Any view type other than 1 or 2, including 0, gets a CaptionHolder.
            1 -> StickerImageHolder(group.context, listener)
            2 -> StickerHeaderHolder(group.context, listener)
            else -> CaptionHolder(group.context)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val type = getItemViewType(position)
        val item = getItem(position)
        // Both the view type and the item class must match; on a mismatch the holder is left
        // unbound.
        if (type == 1 && item is StickerListItem) {
            (holder as StickerImageHolder).bind(item)
            return
        }
        if (type == 0 && item is StickerHeaderItem) {
            (holder as CaptionHolder).bind(item)
            return
        }
        if (type == 2 && item is StickerBuyItem) {
            (holder as StickerHeaderHolder).bind(item)
        }
    }

    fun rebuildItems(stockItems: List<StickerStockItem>, recent: List<StickerItem>, favorites: List<StickerItem>) {
        onRetry()
        val recyclerItems = ArrayList<RecyclerItem>()
        favoriteCount = 0
        recentCount = 0

        if (favorites.isNotEmpty()) {
            // Favorites
            val refId = -3
            recyclerItems.add(
                StickerHeaderItem(
                    AppContextHolder.appContext.getString(R.string.stickers_keyboard_favorites),
                    refId
                )
            )
            for (sticker in favorites) {
                recyclerItems.add(StickerListItem(sticker, refId, null, "favourite"))
            }
            // Counts the header too; for example, 4 favorites give favoriteCount 5.
            favoriteCount = recyclerItems.size
        }

        if (recent.isNotEmpty()) {
            // Recents
            val refId = -1
            recyclerItems.add(
                StickerHeaderItem(
                    AppContextHolder.appContext.getString(R.string.stickers_keyboard_recently_used),
                    refId
                )
            )
            for (sticker in recent) {
                recyclerItems.add(StickerListItem(sticker, refId, null, "recent"))
            }
            // Subtracts the favorites rows; for example, 5 favorites rows plus a header and 3
            // recents give size 9 and recentCount 4.
            recentCount = recyclerItems.size - favoriteCount
        }

        // A pack with neither a title nor a buy option is skipped with all its stickers; null
        // stickers are dropped from packs that are kept.
        for (item in stockItems) {
            if (item.hasTitle()) {
                recyclerItems.add(StickerHeaderItem(item.title(), item.id()))
            } else if (item.isBuyable) {
                recyclerItems.add(StickerBuyItem(item))
            } else {
                continue
            }
            for (sticker in item.stickers()) {
                if (sticker != null) {
                    recyclerItems.add(StickerListItem(sticker, item.id(), item, "keyboard"))
                }
            }
        }

        setItems(recyclerItems)
    }

    fun addRecent(recent: List<StickerItem>) {
        // The row right after the recents header. With favoriteCount 5, the header sits at 5 and
        // the first recent sticker at 6.
        val insertPos = favoriteCount + 1
        val recyclerItems: MutableList<RecyclerItem> = recent.mapTo(ArrayList(recent.size)) { StickerListItem(it, -1, null, "recent") }
        var refPosition = insertPos
        // With no recents section yet, a header is added to the front of the new rows and the
        // write starts one row earlier, where that header goes.
        if (recentCount == 0) {
            recyclerItems.add(
                0, StickerHeaderItem(
                    AppContextHolder.appContext.getString(
                        R.string.stickers_keyboard_recently_used
                    ),
                    -1
                )
            )
            refPosition -= 1
        }

        // Inserts only the extra rows needed. For example, recentCount 3 and 3 new recents insert
        // 1 row; recentCount 0 and 3 recents insert 4 rows, header included. recentCount is then
        // header plus stickers.
        if (recentCount < recent.size + 1) {
            val newItems = recyclerItems.subList(0, recent.size + 1 - recentCount)
            insertItems(refPosition, newItems)
            recentCount = recent.size + 1
        }

        // Overwrites the section's rows with the new list. When the section was already long
        // enough, no rows are inserted and only the first rows are overwritten.
        replaceItemsAt(refPosition, recyclerItems)
    }

    fun setFavorites(favorites: List<StickerItem>) {
        // Drops the current favorites section, header included, from the top of the list.
        removeRange(0, favoriteCount)

        val headerId = -3
        val recyclerItems: MutableList<RecyclerItem> = favorites.mapTo(ArrayList(favorites.size)) { StickerListItem(it, headerId, null, "favourite") }

        removeItems(recyclerItems)
        if (favorites.isNotEmpty()) {
            removeItem(
                StickerHeaderItem(
                    AppContextHolder.appContext.getString(R.string.stickers_keyboard_favorites),
                    headerId
                )
            )
            // As in rebuildItems, the count includes the header row.
            favoriteCount = favorites.size + 1
        } else {
            favoriteCount = 0
        }
    }

    fun hasFavorites(): Boolean {
        return favoriteCount > 0
    }

    fun setListener(listener: StickerCallbacks?) {
        this.listener = listener
    }

    fun setTracker(tracker: KeyboardTracker?) {
        this.tracker = tracker
    }

    override fun isHeader(position: Int): Boolean {
        // Both caption headers (type 0) and buyable pack headers (type 2) count as section starts.
        return getItemViewType(position) == 0 || getItemViewType(position) == 2
    }

    // Number of headers at positions 0..position inclusive
    override fun getHeaderValue(position: Int): Int {
        // Scans every row from 0 to position. For example, with headers at 0 and 5, position 5
        // gives 2 and position 4 gives 1.
        var headerPos = 0
        var realPos = 0
        while (realPos <= position) {
            if (isHeader(realPos)) ++headerPos
            realPos++
        }

        return headerPos
    }

    override fun getPositionForScroll(fraction: Float): Int {
        // Maps the scroller fraction to a row, truncated and clamped. For example, 0.5 with 20
        // rows gives 10, and 1.0 gives 20, clamped to 19.
        val rawPos = (fraction * itemCount).toInt()
        val pos = Math.min(rawPos, itemCount - 1)

        // Row 0 returns early without marking fast scroll on the tracker.
        if (pos == 0) {
            return 0
        }

        tracker?.markFastScroll()
        // Walks back to the nearest header at or before pos, so fast scrolling lands on the start
        // of a section.
        for (headerPos in pos downTo 0) {
            if (isHeader(headerPos)) {
                return headerPos
            }
        }
        // Reached only when no header exists at or before pos.
        return pos
    }

    internal class PackPredicate<T>(private val packId: Int) : ListUtils.Predicate2<RecyclerItem> {
        /**
         * Matches sticker rows whose sticker's stickerId equals packId; header rows never match.
         */
        override fun test(item: RecyclerItem): Boolean { return item is StickerListItem && item.sticker?.stickerId == packId }
    }

    internal class SectionPredicate<T>(private val sectionId: Int) : ListUtils.Predicate2<RecyclerItem> {
        /**
         * Matches the header row of a section: a caption header by its stickerId or a buyable
         * header by its pack id.
         */
        override fun test(item: RecyclerItem): Boolean { return (item is StickerHeaderItem && item.stickerId == sectionId) || (item is StickerBuyItem && item.pack.id() == sectionId) }
    }
}
