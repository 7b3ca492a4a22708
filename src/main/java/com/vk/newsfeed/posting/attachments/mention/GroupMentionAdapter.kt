/*
 * Lists communities for mentioning. Each row is a GroupHolder that loads the group's photo and
 * name; clicks go to the listener handed to MentionListAdapter.
 */
package com.vk.newsfeed.posting.attachments.mention

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.vk.newsfeed.posting.attachments.base.ItemCallback
import sova.api.Group

/**
 * The communities a post can mention: one avatar-and-name row each.
 */
class GroupMentionAdapter(itemClickListener: ItemCallback<in Group>) : MentionListAdapter<Group>(itemClickListener) {

    override fun createItemHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = GroupHolder(parent, getItemClickListener())

    /**
     * Only row type 0 exists, so createItemHolder never looks at viewType.
     */
    override fun itemType(position: Int): Int = 0

    private class GroupHolder(parent: ViewGroup, listener: ItemCallback<in Group>) : UserAndGroupHolder<Group>(parent, listener) {
        override fun bind(item: Group) {
            getAvatarView().load(item.photo)
            getNameView().text = item.name
        }
    }
}
