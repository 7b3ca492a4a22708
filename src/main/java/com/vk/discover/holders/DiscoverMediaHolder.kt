/*
 * Base holder for Discover media tiles that shows a type badge and routes taps. The constructor
 * looks up the optional indicator view and registers the holder as its own click listener.
 * updateTypeLabel sets the badge from the bound item's convertType, and onClick prefers the item's
 * own action over the listener.
 */
package com.vk.discover.holders

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.dto.common.Image
import com.vk.dto.discover.DiscoverItem
import com.vk.extensions.findViewByIdNoClick
import sova.x.R

abstract class DiscoverMediaHolder : DiscoverBaseHolder, View.OnClickListener {

    private val typeLabel: TextView?
    private val clickActionEnabled: Boolean
    val listener: MediaClickListener?

    constructor(
        layoutResId: Int = R.layout.discover_media_holder,
        group: ViewGroup,
        listener: MediaClickListener?,
        clickActionEnabled: Boolean = true
    ) : super(layoutResId, group) {
        this.typeLabel = itemView.findViewById(R.id.indicator) as TextView?
        this.listener = listener
        this.clickActionEnabled = clickActionEnabled
        itemView.setOnClickListener(this)
    }

    /**
     * Returns null when the layout has no indicator view and Unit otherwise; types other than gif,
     * live and video hide the badge.
     */
    protected fun updateTypeLabel(): Unit? {
        typeLabel?.apply {
            when (item.convertType) {
                Image.ConvertToImage.Type.gif -> {
                    visibility = View.VISIBLE
                    setBackgroundResource(R.drawable.bg_doc_label)
                    text = "GIF"
                }
                Image.ConvertToImage.Type.live -> {
                    visibility = View.VISIBLE
                    setBackgroundResource(R.drawable.bg_video_live)
                    text = "LIVE"
                }
                Image.ConvertToImage.Type.video -> {
                    visibility = View.VISIBLE
                    setBackgroundResource(R.drawable.bg_doc_label)
                    text = item.videoUrl
                }
                else -> visibility = View.GONE
            }
        } ?: return null
        return Unit
    }

    override fun onClick(view: View) {
        // Hidden items ignore taps; an item with an action opens it, tracks the click and skips
        // the listener even when clickActionEnabled is true.
        if (item.isHidden) return
        item.action?.let { action ->
            action.open(view.context)
            trackItemClick(item)
            return
        }
        // Listener clicks are not tracked here.
        if (clickActionEnabled) {
            listener?.onItemClick(item, view.context)
        }
    }

    interface MediaClickListener {

        fun onHidden()

        fun onItemClick(item: DiscoverItem, context: Context)
    }
}
