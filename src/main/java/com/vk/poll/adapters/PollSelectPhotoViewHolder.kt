/*
 * Tile that runs onClickAction when tapped; each bind renders it in a software layer and installs
 * the click listener again.
 */
package com.vk.poll.adapters

import android.view.View
import android.view.ViewGroup
import sova.ui.holder.BaseHolder
import sova.x.R

class PollSelectPhotoViewHolder(parent: ViewGroup, val onClickAction: () -> Unit) :
        BaseHolder<Any>(R.layout.poll_select_photo_view, parent) {

    override fun bind(obj: Any) {
        itemView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        itemView.setOnClickListener{onClickAction()}
    }
}
