/*
 * Checkbox holder for the default option, meaning no custom background. The thumbnail is decoded
 * and tinted grey once in init, and bind marks the holder checked only when callback holds null.
 */
package com.vk.poll.adapters

import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.view.ViewGroup
import android.widget.ImageView
import sova.x.R

class PollDefaultBackgroundViewHolder(parent: ViewGroup, callback: kotlin.reflect.KMutableProperty0<Any?>) :
        PollCheckboxHolder<Any>(R.layout.poll_default_bg_view, parent, callback) {

    private val backgroundImage: ImageView = itemView.findViewById(R.id.poll_backgorund_iv)

    init {
        backgroundImage.setImageBitmap(BitmapFactory.decodeResource(itemView.resources, R.drawable.bg_poll_bg_thumb))
        // SRC_IN keeps the thumb's shape but replaces its colors with the single grey.
        backgroundImage.drawable.setColorFilter(0xFFC7CDD4.toInt(), PorterDuff.Mode.SRC_IN)
    }

    override fun bind(obj: Any) {
        setCheckedSilently(callback.get() == null)
    }
}
