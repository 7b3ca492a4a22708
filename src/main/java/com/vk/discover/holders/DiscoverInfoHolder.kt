/*
 * Binds an info card in the discover list from the item's info: a title and a description in the
 * info's text colour, a background image whose aspect ratio sizes the container, and a small image
 * in the centre. bind fills the views. A tap anywhere on the card goes to onClick, which tracks
 * the click and then opens the item's action.
 */
package com.vk.discover.holders

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.common.view.FrameLayoutMinRatio
import com.vk.dto.discover.DiscoverItem
import com.vk.extensions.DensityUtils
import com.vk.extensions.findView
import com.vk.imageloader.view.VKImageView
import sova.x.R
import sova.x.ViewUtils
import kotlin.math.min

class DiscoverInfoHolder(parent: ViewGroup) : DiscoverBaseHolder(R.layout.discover_info_holder, parent), View.OnClickListener {

    private val ratioContainer = itemView.findView<FrameLayoutMinRatio>(R.id.ratio_container)
    private val imageView = itemView.findView<VKImageView>(R.id.image)
    private val centerImageView = itemView.findView<VKImageView>(R.id.image_center)
    private val titleView = itemView.findView<TextView>(R.id.title)
    private val descriptionView = itemView.findView<TextView>(R.id.description)

    init {
        itemView.setOnClickListener(this)
    }

    override fun bind(data: DiscoverItem?) {
        // The cast fails on a null item. An item with no info returns early, so the views keep
        // whatever an earlier bind put in them.
        val infoItem = (data as DiscoverItem).info ?: return
        ViewUtils.setTextOrGone(titleView, infoItem.title, true)
        titleView.setTextColor(infoItem.textColor)
        ViewUtils.setTextOrGone(descriptionView, infoItem.description, true)
        descriptionView.setTextColor(infoItem.textColor)

        // Takes the shorter screen side, so the same background size is chosen in portrait and in
        // landscape.
        val screenWidth = min(resources2.displayMetrics.widthPixels, resources2.displayMetrics.heightPixels)
        val backImage = infoItem.background?.findClosestByWidth((0.8f * screenWidth).toInt())
        if (backImage == null) {
            imageView.clear()
        } else {
            // The ratio is capped at 1.6. A 1200x600 image gives 2.0, which is cut to 1.6, while
            // 600x600 gives 1.0. A zero height falls back to 1.6 rather than dividing by zero.
            // When no image is found, the ratio keeps its earlier value.
            ratioContainer.ratio = min(1.6f, if (backImage.height == 0) 1.6f else backImage.width.toFloat() / backImage.height)
            imageView.load(backImage.url)
        }

        val imageCenterImage = infoItem.image?.findClosestByWidth(DensityUtils.dpToPx(resources2, 64f))
        if (imageCenterImage == null) {
            centerImageView.clear()
        } else {
            centerImageView.load(imageCenterImage.url)
        }
    }

    override fun onClick(v: View) {
        // With no action the tap does nothing, and it is not tracked either.
        val action = item.action ?: return
        trackItemClick(item)
        action.open(v.context)
    }

}
