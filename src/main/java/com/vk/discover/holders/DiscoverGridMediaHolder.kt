/*
 * Binds one discover grid cell. It loads the item's cover, picked for the current display metrics
 * and cropped with the item's crop rect, and keeps the cell at the item's aspect ratio. It also
 * shows a label for hidden items. In design V_2 it adds a like toggle whose selected state follows
 * flag 8 of the item's post. Tapping the toggle animates it, sends the flipped like state, and
 * then calls the listener's onHidden. Every other click goes to the parent holder's onClick.
 */
package com.vk.discover.holders

import android.app.Activity
import android.graphics.drawable.StateListDrawable
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.vk.common.animation.BounceAnimator
import com.vk.core.drawable.TintedDrawable
import com.vk.discover.CropRectScaleType
import com.vk.discover.DiscoverLayoutParams
import com.vk.discover.DiscoverUiConfig
import com.vk.dto.discover.DiscoverItem
import com.vk.extensions.findViewByIdWithListener
import com.vk.imageloader.view.VKImageView
import com.vk.stats.StatsSectionNames
import sova.x.R
import sova.x.callbacks.SelectAction

class DiscoverGridMediaHolder constructor(
        group: ViewGroup,
        listener: DiscoverMediaHolder.MediaClickListener,
        private val uiConfig: DiscoverUiConfig
) : DiscoverMediaHolder(R.layout.discover_media_holder, group, listener) {

    /**
     * The state list picks the red-tinted filled heart when the view is selected and the tinted
     * outline otherwise, so the icon changes with selection alone.
     */
    private val likesIcon = itemView.findViewByIdWithListener<ImageView>(R.id.iv_likes).apply {
        this.setImageDrawable(StateListDrawable().apply {
            this.addState(intArrayOf(android.R.attr.state_selected), TintedDrawable(ContextCompat.getDrawable(context, R.drawable.ic_like_24)!!, ContextCompat.getColor(context, R.color.nice_red)))
            this.addState(intArrayOf(), TintedDrawable(ContextCompat.getDrawable(context, R.drawable.ic_like_outline_24)!!, 0xBFFFFFFF.toInt()))
        })
    }
    /**
     * The holder is passed as this view's listener, which is how taps reach the R.id.likes branch
     * of onClick.
     */
    private val likesView = itemView.findViewByIdWithListener<View>(R.id.likes, this)
    private val likesBackground = itemView.findViewByIdWithListener<View>(R.id.likes_bg)
    private val image = itemView.findViewByIdWithListener<VKImageView>(R.id.image)
    private val hiddenText = itemView.findViewById<View>(R.id.hidden_text)

    override fun bind(model: DiscoverItem?) {
        // The cast throws on a null model, so bind needs a non-null item.
        val item = model as DiscoverItem

        val size = DiscoverLayoutParams.getCoverSize(getResources2().displayMetrics, item)
        // A null size or an empty url clears the image, so a recycled cell does not keep the
        // previous cover.
        if (size?.url.isNullOrEmpty()) {
            image.clear()
        } else {
            image.setActualScaleType(CropRectScaleType(item.cropRect))
            image.load(size?.url)
        }

        // The aspect ratio is set whether or not a cover exists, so the cell keeps its height with
        // no image.
        image.setAspectRatio(item.layoutParams.ratio)

        hiddenText.visibility = if (item.isHidden) View.VISIBLE else View.GONE

        if (uiConfig.designVersion == DiscoverUiConfig.DesignVersion.V_2) {
            // Only the V_2 design reads the post, and it throws if the post is null.
            val post = item.post!!
            likesView.isSelected = post.hasFlag(8)
            likesView.visibility = View.VISIBLE
            likesBackground.visibility = View.VISIBLE
        } else {
            likesView.visibility = View.GONE
            likesBackground.visibility = View.GONE
        }

        updateTypeLabel()
    }

    override fun onClick(view: View) {
        if (view.id == R.id.likes) {
            val post = item.post!!
            // Both the animation and the like request use the negation of the post's current flag
            // 8. A post without the flag is therefore shown and sent as newly liked.
            BounceAnimator.animateSelection(likesView, likesIcon, !post.hasFlag(8), animated = true)
            // This needs the view's context to be an Activity, or the cast throws.
            sova.x.data.Likes.setLiked(post, !post.hasFlag(8), view.context as Activity, StatsSectionNames.discover, object : SelectAction {
                override fun onDone() {
                    listener?.onHidden()
                }
            })
        } else {
            super.onClick(view)
        }
    }
}
