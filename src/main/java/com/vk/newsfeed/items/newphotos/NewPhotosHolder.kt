/*
 * Shows a feed card that reports how many new photos the user has and previews two of them. The
 * constructor wires the clicks once. Tapping the card or its share button opens the posting screen
 * with recent photos, while the close image forwards to the listener the caller passed in. bind
 * then fills the count text and loads the first two URLs of a NewPhotosResponse into the back and
 * front images.
 */
package com.vk.newsfeed.items.newphotos

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.extensions.findViewByIdNoClick
import com.vk.imageloader.ImageSize
import com.vk.imageloader.view.VKImageView
import com.vk.newsfeed.posting.PostingFragmentBuilder
import sova.x.R
import sova.ui.holder.BaseHolder

class NewPhotosHolder(parent: ViewGroup, listener: View.OnClickListener) : BaseHolder<NewPhotosResponse>(R.layout.holder_new_photos_suggest, parent) {

    private val amountText: TextView? = itemView.findViewByIdNoClick(R.id.new_photos_suggest_holder_amount_text_view)
    private val backImage: VKImageView? = itemView.findViewByIdNoClick(R.id.new_photos_suggest_photo_back_image)
    private val frontImage: VKImageView? = itemView.findViewByIdNoClick(R.id.new_photos_suggest_photo_front_image)
    private val imageSize = ImageSize.SIZE_56DP

    private val clickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            PostingFragmentBuilder.createFragment(itemView.context).withRecentPhotos().startNow(parent.context)
        }
    }

    init {
        itemView.setOnClickListener(clickListener)
        itemView.findViewByIdNoClick<View>(R.id.new_photos_suggest_holder_share_button)?.setOnClickListener(clickListener)
        itemView.findViewByIdNoClick<View>(R.id.new_photos_suggest_close_image)?.setOnClickListener(listener)

        backImage?.setPlaceholderImage(R.drawable.photo_loading)
        frontImage?.setPlaceholderImage(R.drawable.photo_loading)
    }

    override fun bind(item: NewPhotosResponse?) {
        if (amountText != null) {
            val amount = item?.count
            amountText.text = getFormattedString(R.string.newsfeed_new_photos_you_have, amount)
        }

        val photoUrls = item?.photoUrls
        // Images load only when there are at least two URLs. With fewer, both views are left as
        // they were, which is the placeholder set in init unless an earlier bind loaded them. The
        // loader orders URLs newest first, so the newest photo goes to the back image.
        if (photoUrls != null && photoUrls.count() >= 2) {
            backImage?.load(item?.photoUrls?.get(0), imageSize)
            frontImage?.load(item?.photoUrls?.get(1), imageSize)
        }
    }

}
