/*
 * Lists user profiles for mentioning. Each row is a UserHolder that loads the profile's photo into
 * the avatar view and its full name into the name view; clicks go to the listener handed to
 * MentionListAdapter.
 */
package com.vk.newsfeed.posting.attachments.mention

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.vk.newsfeed.posting.attachments.base.ItemCallback
import sova.x.UserProfile

/**
 * The friends (and, in a search, other people) a post can mention: one avatar-and-name row each.
 */
class FriendsMentionAdapter(itemClickListener: ItemCallback<in UserProfile>) : MentionListAdapter<UserProfile>(itemClickListener) {

    override fun createItemHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = UserHolder(parent, getItemClickListener())

    /**
     * Every row reports type 0, so createItemHolder ignores viewType.
     */
    override fun itemType(position: Int): Int = 0

    private class UserHolder(parent: ViewGroup, listener: ItemCallback<in UserProfile>) : UserAndGroupHolder<UserProfile>(parent, listener) {
        override fun bind(item: UserProfile) {
            getAvatarView().load(item.photo)
            getNameView().text = item.fullName
        }
    }
}
