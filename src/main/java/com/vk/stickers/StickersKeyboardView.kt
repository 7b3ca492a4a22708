/*
 * Hosts the sticker keyboard: a sticker grid backed by StickersAdapter, a fast scroller beside it,
 * and a long-press preview popup. The constructor inflates the layout and connects the recycler's
 * long-tap events to the popup, which shows, trims or closes in response. It also attaches the
 * fast scroller, using the adapter as its header policy. The public methods pass data, listeners
 * and analytics on to the adapter and recycler. keyboardListener starts null, so popup menu
 * actions reach no one until setKeyboardListener is called.
 */
package com.vk.stickers

import android.content.Context
import android.content.res.Configuration
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.vk.core.util.AppContextHolder
import com.vk.dto.stickers.StickerItem
import com.vk.dto.stickers.StickerStockItem
import com.vk.emoji.EmojiHeaderPolicy
import com.vk.emoji.FastScroller
import com.vk.stickers.callbacks.StickerCallbacks
import com.vk.stickers.items.RecyclerItem
import com.vk.stickers.items.StickerListItem

class StickersKeyboardView : FrameLayout {
	private lateinit var stickersRecyclerView: StickersRecyclerView
	private lateinit var stickersAdapter: StickersAdapter
	private lateinit var longtapWindow: StickerLongTapPopup
	lateinit var fastScroller: FastScroller
		private set
	private var keyboardListener: StickerCallbacks? = null

    /**
     * Only this constructor is public. The chain always passes null attributes and style 0 to
     * FrameLayout.
     */
    constructor(context: Context?) : this(context, null)

    private constructor(context: Context?, attrs: AttributeSet?) : this(context, null, 0)

    private constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, 0) {
		var context: Context? = context
		// A null context falls back to the application context, which the layout, popup and
		// colours below then use.
		context = context ?: AppContextHolder.appContext
		setBackgroundColor(ContextCompat.getColor(context!!, R.color.cards_bg))
        LayoutInflater.from(context).inflate(R.layout.stickers_keyboard_view, this)

		stickersRecyclerView = findViewById(R.id.rv_stickers)
		fastScroller = findViewById(R.id.fast_scroller)
		stickersAdapter = StickersAdapter()

		stickersRecyclerView.adapter = stickersAdapter
		// A confirmed long tap hides the popup's menu, and releasing the finger dismisses the
		// popup. Moving over a child shows that sticker.
		stickersRecyclerView.longtapListener = object : LongPressRecyclerView.LongTapListener {
			override fun onLongTapConfirmed() {
				longtapWindow.hideMenu()
			}

			override fun onLongTapRelease() {
				longtapWindow.dismiss()
			}

			override fun onLongTapChild(childIndex: Int) {
                // childIndex is used both to find the adapter item via PackPredicate and as the
                // key for StickerCache.getStickerInfo. A child that is not a sticker item shows
                // nothing.
                val child = stickersAdapter.findItem(StickersAdapter.PackPredicate<RecyclerItem>(childIndex)) as StickerListItem?
                val sticker = child?.sticker

				if (sticker != null) {
					val stock = StickerCache.getInstance().findPack(sticker.stickerId)
                    // Preview is offered only when the sticker's pack is found in the cache and is
                    // active, and the sticker itself is allowed.
                    val canPreview = stock != null && stock.isActive && sticker.allowed
					longtapWindow.show(sticker, StickerCache.getInstance().getStickerInfo(childIndex), canPreview)
				}
			}
		}

        // Created after the recycler listener that uses it. That listener reads longtapWindow only
        // when a long tap happens. Every menu action dismisses the popup first and then forwards,
        // if a listener is set.
        longtapWindow = StickerLongTapPopup(context!!).apply {
			setMenuListener(object : StickerLongTapView.MenuListener {
				override fun onPreviewClick() {
					dismiss(true)
				}

				override fun onFavoriteClick(item: StickerItem) {
					dismiss(true)
					keyboardListener?.onStickerClicked(item)
				}

				override fun onSendClick(item: Int) {
					dismiss(true)
					// The "longtap" string is passed to onPackOpened as the source of the opening.
					keyboardListener?.onPackOpened(item, null, "longtap")
				}
			})
		}

		// The adapter serves as the fast scroller's header policy, so it must implement
		// EmojiHeaderPolicy.
		fastScroller.attachRecyclerView(stickersRecyclerView, stickersAdapter as EmojiHeaderPolicy)
		fastScroller.setTrackColor(ContextCompat.getColor(context!!, R.color.newpost_settings_drawable_border))
		fastScroller.setHandleColor(ContextCompat.getColor(context!!, R.color.header_blue))
	}

    fun setStickers(stock: List<StickerStockItem>, recent: List<StickerItem>, favorite: List<StickerItem>) {
		stickersAdapter.rebuildItems(stock, recent, favorite)
	}

    /**
     * Jumps to the favorites section (-3) only when favorites appear for the first time, for
     * example empty before and one item now.
     */
    fun setFavorites(items: List<StickerItem>) {
        val hadFavorites = stickersAdapter.hasFavorites()
        stickersAdapter.setFavorites(items)
        if (!hadFavorites && items.isNotEmpty()) {
            scrollToSection(-3)
        }
    }

    fun setRecentStickers(recentStickers: List<StickerItem>) {
        stickersAdapter.addRecent(recentStickers)
    }

	fun setKeyboardListener(keyboardListener: StickerCallbacks) {
		stickersRecyclerView.keyboardListener = keyboardListener
		stickersAdapter.setListener(keyboardListener)
		this.keyboardListener = keyboardListener
	}

	fun setScrollListener(scrollListener: RecyclerView.OnScrollListener?) {
		stickersRecyclerView.scrollListener = scrollListener
	}

	/**
	 * Aligns the first item matching the section id to the top of the grid with zero offset,
	 * without animation.
	 */
	fun scrollToSection(sectionId: Int) {
        val gridLayoutManager = stickersRecyclerView.layoutManager as GridLayoutManager
        gridLayoutManager.scrollToPositionWithOffset(stickersAdapter.indexOfItem(StickersAdapter.SectionPredicate<RecyclerItem>(sectionId)), 0)
	}

	fun setBottomPadding(left: Int, bottom: Int) {
		fastScroller.setPadding(0, 0, 0, bottom)
	}

	fun clearStickerSelection() {
		stickersRecyclerView.scheduleLongTap()
	}

	fun hideLongtapWindow() {
		longtapWindow.dismiss(true)
	}

	fun setAnalytics(tracker: KeyboardTracker) {
		stickersRecyclerView.analytics = tracker
		stickersAdapter.setTracker(tracker)
	}

	/**
	 * Any configuration change, such as rotation, closes the long-press popup.
	 */
	override fun dispatchConfigurationChanged(newConfig: Configuration?) {
		super.dispatchConfigurationChanged(newConfig)
		longtapWindow.dismiss()
	}
}
