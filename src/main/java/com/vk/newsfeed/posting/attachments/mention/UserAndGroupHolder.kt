/*
 * A base view holder for one row with an avatar and a name, inflated from holder_user_and_group.
 * Subclasses bind the item through the two protected view getters. A click anywhere on the row
 * passes the bound item to the listener given in the constructor.
 */
package com.vk.newsfeed.posting.attachments.mention

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.imageloader.view.VKImageView
import com.vk.newsfeed.posting.attachments.base.ItemCallback
import sova.x.R
import sova.ui.holder.BaseHolder

abstract class UserAndGroupHolder<T>(parent: ViewGroup, private val listener: ItemCallback<in T>)
    : BaseHolder<T>(R.layout.holder_user_and_group, parent), View.OnClickListener {

    private val avatarView: VKImageView = itemView.findViewById(R.id.holder_user_and_group_avatar_image)
    private val nameView: TextView = itemView.findViewById(R.id.holder_user_and_group_name_text)

    init {
        itemView.setOnClickListener(this)
    }

    protected fun getAvatarView() = avatarView
    protected fun getNameView() = nameView

    override fun onClick(v: View?) {
        listener.accept(item)
    }

}
