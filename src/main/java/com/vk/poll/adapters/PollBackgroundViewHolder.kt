/*
 * Binds one selectable poll background thumbnail. A gradient is drawn locally with a rounded
 * drawable and gets a frame as the container foreground. A tile loads its best-sized image with a
 * tinted frame as the image overlay. The checked state comes from comparing the item with the
 * shared selection property.
 */
package com.vk.poll.adapters

import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.FrameLayout
import com.vk.core.util.Screen
import com.vk.imageloader.view.VKImageView
import com.vk.poll.entities.PollBackground
import com.vk.poll.entities.PollGradient
import com.vk.poll.entities.PollTile
import com.vk.poll.views.PollGradientDrawable
import com.vk.poll.views.RoundedBitmapDrawable
import sova.x.R
import kotlin.reflect.KMutableProperty0

class PollBackgroundViewHolder(parent: ViewGroup, selItem: KMutableProperty0<Any?>) :
        PollCheckboxHolder<Any>(R.layout.poll_background_item_view, parent, selItem) {

    private val imageView: VKImageView = itemView.findViewById(R.id.poll_background_iv)

    private val overlayContainer: FrameLayout = itemView.findViewById(R.id.poll_background_overlay_container)

    override fun bind(item: Any) {
        // Any item that is not a PollBackground throws ClassCastException here.
        item as PollBackground

        // Both overlays are cleared first because holders are reused, so a tile's frame must not
        // linger when the holder next shows a gradient.
        overlayContainer.setForeground(null)

        imageView.setOverlayImage(null)

        when (item) {
            is PollGradient -> {
                val gradientDrawable = PollGradientDrawable(item, Screen.dp(4))
                imageView.setImageDrawable(gradientDrawable)
                overlayContainer.setForeground(itemView.resources.getDrawable(R.drawable.bg_poll_bg_thumb))
            }
            is PollTile -> {
                imageView.setDrawableFactory(RoundedBitmapDrawable.createDrawableFactory(Screen.dp(4)))
                val desiredWidth = Screen.dp(84)
                // Picks the image whose width makes desiredWidth/width closest to 2, i.e. about
                // half the thumb width. With desiredWidth 252px and widths 100 and 150, the ratios
                // are 2.52 and 1.68, off by 0.52 and 0.32, so 150 wins.
                val imageSize = item.images.minBy { Math.abs(desiredWidth.toFloat() / it.width - 2f) } ?: item.images[0]
                imageView.load(imageSize.url)

                val bitmap = BitmapFactory.decodeResource(itemView.resources, R.drawable.bg_poll_bg_thumb)
                val overlay = BitmapDrawable(itemView.resources, bitmap)
                // SRC_IN keeps only the frame bitmap's shape and fills it with the fixed color.
                overlay.setColorFilter(0xffc7cdd4.toInt(), PorterDuff.Mode.SRC_IN)
                imageView.setOverlayImage(overlay)
            }
            // photo backgrounds are shown by PollCustomBackgroundViewHolder
            else -> {}
        }

        // Checked exactly when this item equals the current value of the selection property.
        setCheckedSilently(callback.get() == item)
    }
}
