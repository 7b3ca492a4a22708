/*
 * Shows one author row with a name and photo, and passes taps on the whole row to the optional
 * callback.
 */
package com.vk.stories.authors

import android.view.ViewGroup
import android.widget.TextView
import com.vk.extensions.findViewByIdNoClick
import com.vk.imageloader.view.VKImageView
import sova.x.R
import sova.ui.holder.BaseHolder

class AuthorHolder(group: ViewGroup, onItemClick: ((AuthorItem) -> Unit)?)
    : BaseHolder<AuthorItem>(R.layout.item_story_author, group) {

    private val photo: VKImageView = itemView.findViewByIdNoClick(R.id.photo)
    private val name: TextView = itemView.findViewByIdNoClick(R.id.name)

    init {
        // Reads the holder's item at the moment of the tap rather than capturing it when the
        // holder is built.
        itemView.setOnClickListener { onItemClick?.invoke(item) }
    }

    override fun bind(item: AuthorItem?) {
        name.text = item?.authorName
        photo.load(item?.imageUrl)
    }
}
