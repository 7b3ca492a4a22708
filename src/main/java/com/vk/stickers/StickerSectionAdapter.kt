/*
 * Builds and drives the horizontal tab strip of the sticker chooser. setItems turns a pack list
 * into navigation items: an optional favorites tab, then an optional recent tab, then one tab per
 * pack, and always a settings tab last. Each StickerViewHolder draws either a tinted built-in icon
 * or a loaded pack icon, and forwards taps to ChooserListener. selectedId is shared state: the
 * selection methods move the selected flag between items, and scrollToItem measures its scroll
 * against selectedId. setHasFavorites and setHasRecent insert and remove tabs by index, so they
 * depend on favorites being at index 0 and recent directly after it.
 */
package com.vk.stickers

import android.content.Context
import android.content.res.ColorStateList
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.ViewGroup
import com.facebook.drawee.drawable.ScalingUtils
import com.vk.core.drawable.TintedDrawable
import com.vk.core.util.Screen
import com.vk.dto.stickers.StickerStockItem
import com.vk.extensions.setGuardedClick
import com.vk.imageloader.view.VKImageView
import com.vk.lists.ItemListAdapter
import com.vk.stickers.items.StickerNavigationItem
import kotlin.math.max

class StickerSectionAdapter(private val recyclerView: RecyclerView,
                            private val listener: ChooserListener) :
        ItemListAdapter<StickerNavigationItem, RecyclerView.ViewHolder>() {

    private var hasRecent = false
    private var hasFavorites = false
    /**
     * With scrollDebounceMs, records when scrollToItem last ran, so a call less than 100 ms after
     * the previous one jumps to the tab instead of animating.
     */
    private var lastScrollTime: Long = 0
    private val scrollDebounceMs = 100

    // Special tab ids: -1 recent, -2 settings, -3 favorites
    private var selectedId = -3

    /**
     * One scroller is shared by every scrollToItem call. SNAP_TO_START aligns the target tab with
     * the left edge. 100f / densityDpi keeps the speed independent of screen density; for example,
     * 100 / 480 ≈ 0.21 ms per pixel.
     */
    private val smoothScroller = object : LinearSmoothScroller(recyclerView.context) {
        override fun getHorizontalSnapPreference(): Int {
            return SNAP_TO_START
        }

        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
            return 100f / displayMetrics.densityDpi
        }
    }

    interface ChooserListener {
        fun onSettingsClick()
        fun onStickerClick(stickerId: Int)
    }

    /**
     * Wraps one VKImageView with 12 dp side padding. The click handler reads the item bound last,
     * so bind must run before any tap. Settings (-2) goes to onSettingsClick; every other id goes
     * to onStickerClick, including recent and favorites.
     */
    inner class StickerViewHolder(context: Context, chooserListener: ChooserListener) : RecyclerView.ViewHolder(VKImageView(context)) {

        /**
         * URL now loaded into the view, or null for built-in icons. When a recycled holder gets
         * the same pack again, bind skips the reload.
         */
        private var boundUrl: String? = null
        private lateinit var item: StickerNavigationItem

        init {
            val vkImageView = itemView as VKImageView
            vkImageView.setPadding(Screen.dp(12), 0, Screen.dp(12), 0)
            vkImageView.setImageSize(Screen.dp(48), Screen.dp(40))
            vkImageView.setActualScaleType(ScalingUtils.ScaleType.CENTER_INSIDE)

            vkImageView.setGuardedClick {
                if (item.stickerId != -2) {
                    chooserListener.onStickerClick(item.stickerId)
                } else {
                    chooserListener.onSettingsClick()
                }
            }
        }

        fun bind(item: StickerNavigationItem) {
            this.item = item
            // Built-in tabs use a TintedDrawable whose colour list gives accent blue when the view
            // is selected and light grey otherwise. The empty state set is the fallback and must
            // stay last.
            if (item.stickerId == -1) {
                val vkImageView = itemView as VKImageView
                vkImageView.setImageDrawable(
                        TintedDrawable(
                                ContextCompat.getDrawable(
                                        itemView.context,
                                        R.drawable.ic_recent_outline_24)!!,
                                ColorStateList(
                                        arrayOf(
                                                intArrayOf(android.R.attr.state_selected),
                                                intArrayOf()
                                        ),
                                        intArrayOf(
                                                ContextCompat.getColor(itemView.context, R.color.accent_blue),
                                                ContextCompat.getColor(itemView.context, R.color.light_gray)
                                        )
                                )))
                // Cleared so that a pack bound later to this holder always loads its image.
                boundUrl = null
            } else if (item.stickerId == -3) {
                val vkImageView = itemView as VKImageView
                vkImageView.setImageDrawable(
                        TintedDrawable(
                                ContextCompat.getDrawable(itemView.context, R.drawable.ic_favorite_outline_24)!!,
                                ColorStateList(
                                        arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
                                        intArrayOf(
                                                ContextCompat.getColor(itemView.context, R.color.accent_blue),
                                                ContextCompat.getColor(itemView.context, R.color.light_gray)
                                        )
                                )))
                boundUrl = null
            } else if (item.stickerId == -2) {
                val vkImageView = itemView as VKImageView
                vkImageView.setImageDrawable(
                        TintedDrawable(
                                ContextCompat.getDrawable(viewContext, R.drawable.ic_settings_24)!!,
                                ContextCompat.getColor(viewContext, R.color.light_gray)
                        ))
                boundUrl = null
            } else {
                if (boundUrl != item.image) {
                    (itemView as VKImageView).load(item.image)
                    boundUrl = item.image
                }
            }

            // The settings tab takes the theme's selectableItemBackground. All other tabs share
            // the sticker_tab background.
            if (item.stickerId == -2) {
                val value = TypedValue()
                itemView.context.theme.resolveAttribute(R.attr.selectableItemBackground, value, true)
                itemView.setBackgroundResource(value.resourceId)
            } else {
                itemView.setBackgroundResource(R.drawable.sticker_tab)
            }
            // The look follows the item's flag, which the selection methods change by copying
            // items.
            itemView.isSelected = item.selected
        }

        private val viewContext: Context
            get() = itemView.context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return StickerViewHolder(parent.context, listener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as StickerViewHolder
        val item = getItem(position)
        viewHolder.bind(item)
    }

    /**
     * Only one view type exists, so every tab uses StickerViewHolder.
     */
    override fun getItemViewType(position: Int): Int = 0

    /**
     * Picks a default selection in priority order: favorites, then recent, then the first pack.
     * For example, hasFavorites=false, hasRecent=true and packs [7, 9] give ids [-1, 7, 9, -2]
     * with selectedId -1. Only selectedId is set here; no item gets selected=true until
     * setSelectedId or refreshSelection runs.
     */
    fun setItems(items: List<StickerStockItem>, hasRecent: Boolean, hasFavorites: Boolean) {
        val navigationItems = mutableListOf<StickerNavigationItem>()
        if (hasFavorites) {
            navigationItems.add(StickerNavigationItem(null, -3))
            selectedId = -3
            this.hasFavorites = true
        }
        if (hasRecent) {
            navigationItems.add(StickerNavigationItem(null, -1))
            if (!hasFavorites) {
                selectedId = -1
            }
            this.hasRecent = true
        }
        if (!hasRecent && !hasFavorites && items.isNotEmpty()) {
            selectedId = items[0].id
        }
        // Pack tabs use the pack id as stickerId and the icon at StickerGridConfig.ICON_SIZE.
        items.mapNotNullTo(navigationItems) { StickerNavigationItem(it.getIconUrl(StickerGridConfig.ICON_SIZE), it.id) }
        navigationItems.add(StickerNavigationItem(null, -2))

        setItems(navigationItems)
        // If no tab matches the kept selectedId, it falls back to favorites when that flag is set
        // and to recent otherwise. For example, with no special tabs and no packs, selectedId
        // still holds an older pack id.
        val sticker = findItem { it.stickerId == selectedId }
        if (sticker == null) {
            selectedId = if (this.hasFavorites) -3 else -1
        }
    }

    /**
     * Moves the selected flag from the currently flagged tab to the tab with this id. Nothing
     * happens when both lookups give the same stickerId, including when both find nothing.
     */
    fun setSelectedId(id: Int) {
        val old = findItem { it.selected }
        val new = findItem { it.stickerId == id }
        if (old?.stickerId != new?.stickerId) {
            updateItem(old) { item -> item.copy(selected = false) }
            updateItem(new) { item -> item.copy(selected = true) }
            selectedId = id
        }
    }

    fun getSelectedId(): Int {
        return selectedId
    }

    /**
     * Clears the flag from whichever tab holds it, favorites or not. selectedId is left unchanged.
     */
    fun deselectFavorites() {
        updateItem(findItem { it.selected }) { item -> item.copy(selected = false) }
    }

    fun setHasFavorites(hasFavorites: Boolean) {
        if (this.hasFavorites != hasFavorites) {
            if (hasFavorites) {
                removeItem(StickerNavigationItem(null, -3))
            } else {
                // Favorites is the first tab when present, so it is removed by position. A
                // selection that was on it moves to recent.
                removeItemAt(0)
                if (selectedId == -3) {
                    selectedId = -1
                    refreshSelection()
                }
            }
            this.hasFavorites = hasFavorites
        }
    }

    /**
     * Re-flags the tab matching selectedId and passes its id to scrollToItem. It returns quietly
     * when no tab has that id, and it does not clear flags on other tabs.
     */
    fun refreshSelection() {
        val selectedItem = findItem { it.stickerId == selectedId } ?: return
        updateItem(selectedItem) { item -> item.copy(selected = true) }
        scrollToItem(selectedItem.stickerId)
    }

    /**
     * Reads this.hasFavorites to find the slot, so that flag must be current before this runs.
     */
    fun setHasRecent(hasRecent: Boolean) {
        if (this.hasRecent != hasRecent) {
            // The recent tab follows the favorites tab when that is present.
            val recentIndex = if (this.hasFavorites) 1 else 0
            if (hasRecent) {
                insertItems(recentIndex, listOf(StickerNavigationItem(null, -1)))
            } else {
                removeItemAt(recentIndex)
            }
            this.hasRecent = hasRecent
        }
    }

    /**
     * Returns early when the target is the selected tab, unless force is set. A forward scroll
     * lands one tab before the target. A backward scroll shifts by the visible span. For example,
     * target 8 with selected 3 gives position 7. Target 10 with selected 12, first visible 5 and
     * last fully visible 9 gives 10 - 4 + 1 = 7.
     */
    @JvmOverloads fun scrollToItem(itemId: Int, force: Boolean = false) {
        val targetIndex = indexOfItem { it.stickerId == itemId }
        val selectedIndex = indexOfItem { it.stickerId == selectedId }

        if (targetIndex == selectedIndex && !force) {
            return
        }

        val currentLm = recyclerView.layoutManager as LinearLayoutManager
        val finalPosition: Int
        when {
            targetIndex >= selectedIndex -> finalPosition = max(0, targetIndex - 1)
            targetIndex < selectedIndex -> {
                val firstItem = currentLm.findFirstVisibleItemPosition()
                val lastItem = currentLm.findLastCompletelyVisibleItemPosition()
                finalPosition = max(0, targetIndex - (lastItem - firstItem) + 1)
            }
            else -> finalPosition = 0
        }

        // A burst of calls jumps without animation. The timestamp is updated on both paths.
        val currentTime = System.currentTimeMillis()
        if (lastScrollTime + scrollDebounceMs > currentTime) {
            currentLm.scrollToPositionWithOffset(finalPosition, 0)
        } else {
            smoothScroller.targetPosition = finalPosition
            currentLm.startSmoothScroll(smoothScroller)
        }
        lastScrollTime = currentTime
    }
}
