/*
 * A sticker grid built on the long-press list. Its GridLayoutManager refuses vertical scrolling
 * while long-tap mode is active, and rows the adapter marks as headers span the full width.
 * onMeasure picks the span count from the orientation. A scroll listener reports the item at the
 * first fully visible position to the keyboard callbacks and analytics. When the tip provider
 * allows it, a tip bubble is shown over the first sticker view, and this waits for the next
 * pre-draw if the view is not attached.
 */
package com.vk.stickers

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.support.v4.view.ViewCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.ViewTreeObserver
import com.vk.core.util.ContextUtils
import com.vk.core.util.Dismissible
import com.vk.stickers.bridge.StickersBridgeProvider
import com.vk.stickers.callbacks.StickerCallbacks
import com.vk.stickers.views.PressedStickerView

class StickersRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LongPressRecyclerView(context, attrs, defStyleAttr) {

    var keyboardListener: StickerCallbacks? = null
    /**
     * Removes the previously set listener before adding the new one, so at most one listener set
     * through this property is registered; assigning null just removes it.
     */
    var scrollListener: RecyclerView.OnScrollListener? = null
        set(value) {
            field?.let { removeOnScrollListener(it) }
            value?.let { addOnScrollListener(it) }
            field = value
        }
    var analytics: KeyboardTracker? = null
    private var tip: Dismissible? = null
    private var spanCount = 0
    private val spanSizeLookup: GridLayoutManager.SpanSizeLookup

    interface HeaderInfoProvider {
        fun isHeader(position: Int): Boolean
        fun getHeaderValue(position: Int): Int
    }

    init {
        itemAnimator = null
        layoutManager = object : GridLayoutManager(context, 1) {
            override fun canScrollVertically(): Boolean {
                return !this@StickersRecyclerView.isLongTapActive() && super.canScrollVertically()
            }
        }
        addOnScrollListener(HeaderScrollListener())
        // Matches the manager's initial span of 1, so the first portrait measure (4 spans) differs
        // and installs both the span count and the lookup.
        spanCount = 1
        spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val adapter = adapter
                if (adapter is StickersRecyclerView.HeaderInfoProvider) {
                    if ((adapter as StickersRecyclerView.HeaderInfoProvider).isHeader(position)) {
                        // A header fills the whole row: with 4 spans it takes all 4, while each
                        // sticker takes 1.
                        return spanCount
                    }
                }
                return 1
            }
        }
    }

    fun showLongTapTip() {
        if (StickersBridgeProvider.bridge.tipProvider.shouldShowTip) {
            if (ViewCompat.isAttachedToWindow(this)) {
                showTip()
            } else {
                viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        // Removes itself so the tip is shown only once, and returning false
                        // cancels drawing of that frame.
                        viewTreeObserver.removeOnPreDrawListener(this)
                        showTip()
                        return false
                    }
                })
            }
        }
    }

    // Shows the tip around the first sticker view found among the children
    private fun showTip() {
        for (i in 0 until childCount) {
            val stickerView = getChildAt(i)
            if (stickerView is PressedStickerView) {
                val location = intArrayOf(0, 0)
                stickerView.getLocationOnScreen(location)

                // Uses half the width for both axes. For a 100px wide view at screen (200, 300):
                // side 50, radius 42, center (250, 350), giving the rect (208, 308, 292, 392).
                val side = stickerView.width / 2
                val radius = (side * 0.85f).toInt()

                val x = location[0] + side
                val y = side + location[1]
                val tipsBridge = StickersBridgeProvider.bridge.tipProvider
                tip = tipsBridge.createInfoBubble(ContextUtils.findActivity(context)!!, Rect(x - radius, y - radius, x + radius, y + radius))
                return
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Span handling applies only to a GridLayoutManager.
        if (layoutManager == null || layoutManager !is GridLayoutManager) return
        // Set span count
        val spanCount = if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) StickerGridConfig.landscapeSpanCount else 4
        // The count and lookup are set again only when the orientation result changes, not on
        // every measure.
        if (spanCount != this.spanCount) {
            this.spanCount = spanCount
            (layoutManager as GridLayoutManager).setSpanCount(this.spanCount)
            (layoutManager as GridLayoutManager).spanSizeLookup = spanSizeLookup
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The bubble was placed with screen coordinates from before the change, so it is
        // dismissed.
        tip?.dismiss()
        tip = null
    }

    inner class HeaderScrollListener : RecyclerView.OnScrollListener() {
        /**
         * Starts at -1, which no accepted position can equal, so the first valid scroll always
         * reports.
         */
        private var lastFirstVisiblePosition = -1
        private var lastHeaderValue = -3
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val manager = layoutManager as GridLayoutManager
            val firstVisiblePosition = manager.findFirstCompletelyVisibleItemPosition()
            // A position below 0 means no item is fully visible, and that case is skipped.
            if (firstVisiblePosition != lastFirstVisiblePosition && firstVisiblePosition >= 0) {
                // These casts assume the adapter is a StickersAdapter that also implements
                // HeaderInfoProvider. Otherwise they throw.
                val adapter = adapter as StickersAdapter
                val stickerId = adapter.getItem(firstVisiblePosition).getItemId()
                // Reports only when the id at the top differs from the last one reported, not on
                // every change of position.
                if (lastHeaderValue != stickerId) {
                    keyboardListener?.onStockIdSelected(stickerId)
                    lastHeaderValue = stickerId
                    analytics?.recordScrollPosition((getAdapter() as HeaderInfoProvider).getHeaderValue(firstVisiblePosition))
                }
                lastFirstVisiblePosition = firstVisiblePosition
            }
            val lastVisibleItemPosition = manager.findLastCompletelyVisibleItemPosition()
            // Fires on every scroll event while the last item is fully visible, not just once.
            if (lastVisibleItemPosition == manager.itemCount - 1) {
                analytics?.markScrolledToEnd()
            }
        }
    }
}
