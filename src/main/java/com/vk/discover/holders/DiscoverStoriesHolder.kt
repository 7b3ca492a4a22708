/*
 * Shows a horizontal row of stories in the discover list and loads the stories lazily the first
 * time an item without them is bound. The item view is a FrameLayout that stacks three children:
 * the stories feed, a placeholder that draws rounded card shapes, and an error view with a retry
 * button. bind makes exactly one of them visible. A successful load stores the stories on the item
 * and tells the adapter to redraw everything, so the next bind takes the stories branch. A failure
 * goes into failedItems, so the next bind shows the error. StoriesPlaceholderDrawable reads its
 * card geometry from the holder that owns it.
 */
package com.vk.discover.holders

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.vk.api.stories.StoriesDiscoverRequest
import com.vk.core.drawable.TintedDrawable
import com.vk.core.util.Screen
import com.vk.dto.discover.DiscoverItem
import com.vk.dto.stories.model.StoriesContainer
import com.vk.discover.DiscoverAdapter
import com.vk.navigation.Reloadable
import com.vk.stories.feed.FeedHolder
import com.vk.stories.feed.StoryPreviewHolder
import sova.x.R
import sova.x.ViewUtils
import sova.app.utils.L

class DiscoverStoriesHolder(parent: ViewGroup, val callback: DiscoverAdapter)
    : DiscoverBaseHolder(FrameLayout(parent.context), parent), View.OnClickListener,
        Reloadable, StoryPreviewHolder.OnStoryClickListener {

    companion object {
        /**
         * Shared by all holders, so rebinding the same item never starts a second request. An
         * entry is removed on success or failure. A failed item stays in failedItems until a holder
         * binds it and shows the error; a later bind requests again.
         */
        private val pendingItems = HashSet<DiscoverItem>()
        private val failedItems = HashSet<DiscoverItem>()
    }

    private val isTablet = Screen.isTablet(parent.context)
    val storiesHolder = FeedHolder.Factory.createForDiscover(parent, this)
    /**
     * Used only for header blocks on phones: a white layer with a tinted bottom scrim drawn on
     * top.
     */
    private val background: LayerDrawable =  LayerDrawable(arrayOf(ColorDrawable(Color.WHITE),
            TintedDrawable(ViewUtils.getDrawable(parent.context, R.drawable.scrim_bottom_opaque), Color.parseColor("#e6e9eb"))))
    private val placeholderView: View
    private val errorView: View

    private val widthProvider by lazy { resources2.getDimensionPixelSize(R.dimen.story_card_rect_width).toFloat() }
    private val heightProvider by lazy { resources2.getDimensionPixelSize(R.dimen.story_card_rect_height).toFloat() }
    private val paddingSideProvider by lazy { me.brasavel.appkit.utils.Dimens.dp(2f).toFloat() }
    private val paddingBottomProvider by lazy { me.brasavel.appkit.utils.Dimens.dp(4f).toFloat() }
    private val blockPaddingProvider by lazy { me.brasavel.appkit.utils.Dimens.dp(6f).toFloat() }
    private val cornersProvider by lazy { me.brasavel.appkit.utils.Dimens.dp(2f).toFloat() }
    private val cardCount = 10
    /**
     * Lays ten card rectangles side by side. Card i runs from blockPadding + i*width + sidePadding
     * to (i+1)*width + 2*sidePadding. With width 100 px, side padding 2 and block padding 6, card
     * 0 spans 8..104 and card 1 spans 108..204. The height is the card height minus the bottom
     * padding.
     */
    private val cardRects: Array<RectF> = Array(cardCount, {
        RectF(blockPaddingProvider + it * widthProvider + paddingSideProvider,
                0f,
                (it + 1) * widthProvider + 2 * paddingSideProvider,
                heightProvider - paddingBottomProvider)
    })

    init {
        placeholderView = View(parent.context).apply {
            background = StoriesPlaceholderDrawable(parent.context, this@DiscoverStoriesHolder)
        }

        errorView = LayoutInflater.from(parent.context).inflate(R.layout.lazy_stories_error, parent, false).apply {
            val retryButton = findViewById<View>(R.id.retry_button)
            // By the time the error is shown, the bind has already removed the item from
            // failedItems, so rebinding starts a new request.
            retryButton.setOnClickListener { rebind2() }
        }

        // The placeholder, the error view and the frame all get the same minimum height, so the
        // row keeps its height while it switches between states.
        placeholderView.minimumHeight = (heightProvider + paddingBottomProvider).toInt()
        errorView.minimumHeight = (heightProvider + paddingBottomProvider).toInt()

        val feedLayout = itemView as FrameLayout
        feedLayout.addView(storiesHolder.itemView)
        feedLayout.addView(placeholderView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        feedLayout.addView(errorView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        feedLayout.minimumHeight = (heightProvider + paddingBottomProvider).toInt()
    }

    override fun bind(data: DiscoverItem?) {
        val discoverItem = data as DiscoverItem
        // Removing the entry uses up the failure: this bind shows the error, and any later bind of
        // the same item requests again.
        val failed = failedItems.remove(discoverItem)
        if (discoverItem.stories == null) {
            placeholderView.visibility = if (failed) View.GONE else View.VISIBLE
            errorView.visibility = if (failed) View.VISIBLE else View.GONE
            storiesHolder.itemView.visibility = View.GONE
            // Empties the feed so a reused holder does not keep showing the stories of an earlier
            // item.
            storiesHolder.setItem(ArrayList())
            storiesHolder.scrollToStart()
            // Skips the request when any holder already has one in flight for this item.
            if (!failed && !pendingItems.contains(discoverItem)) {
                pendingItems.add(discoverItem)
                StoriesDiscoverRequest(discoverItem.trackCode).toObservable().subscribe({
                    pendingItems.remove(discoverItem)
                    // If the response is null, stories stay null and the item is no longer
                    // pending, so the rebind below sends a new request.
                    discoverItem.stories = it?.stories
                    callback.notifyDataSetChanged()
                }, {
                    // The holder may show another item by the time the request fails, so its views
                    // are switched to the error only if it still shows this item.
                    if (item === discoverItem) {
                        placeholderView.visibility = View.GONE
                        errorView.visibility = View.VISIBLE
                        storiesHolder.itemView.visibility = View.GONE
                    }
                    pendingItems.remove(discoverItem)
                    // Recorded here so that the rebind triggered next shows the error instead of
                    // starting another request.
                    failedItems.add(discoverItem)
                    callback.notifyDataSetChanged()
                    L.d(it)
                })
            }
        } else {
            placeholderView.visibility = View.GONE
            errorView.visibility = View.GONE
            storiesHolder.itemView.visibility = View.VISIBLE
            storiesHolder.setItem(discoverItem.stories!!)
            storiesHolder.scrollToStart()
        }

        // Only header blocks on phones get the layered background. Every other case is set to
        // transparent, which clears any background left by an earlier bind.
        if (discoverItem.layoutParams.isHeaderBlock && !isTablet) {
            itemView.background = background
        } else {
            itemView.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    override fun onClick(v: View) {

    }

    override fun onStoryClick(story: StoriesContainer) {
        // Only tracks the preview story of the container that was tapped.
        trackStoryClick(story.previewStory)
    }

    override fun reload() {
        // Reloading only scrolls the row back to its start. It does not fetch the stories again.
        storiesHolder.scrollToStart()
    }

    /**
     * Paints the owner's cardRects as rounded rectangles in one colour. It reads the geometry
     * through the owner instead of computing its own copy.
     */
    class StoriesPlaceholderDrawable(context: Context, private val owner: DiscoverStoriesHolder) : Drawable() {

        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = context.resources.getColor(R.color.discover_stories_placeholder)
        }

        override fun draw(canvas: Canvas) {
            for (rect in owner.cardRects) {
                canvas.drawRoundRect(rect, owner.cornersProvider, owner.cornersProvider, paint)
            }
        }

        override fun getOpacity(): Int {
            // Translucent because the gaps between the cards are left unpainted.
            return PixelFormat.TRANSLUCENT
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

    }

}
