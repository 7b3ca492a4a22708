package com.vk.notifications

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.vk.dto.notifications.FriendRequestsItem
import com.vk.extensions.findView
import com.vk.friends.FriendRequestsFragment
import com.vk.imageloader.view.VKImageView
import com.vk.navigation.FragmentLauncher
import com.vk.stories.util.StoriesUtils
import sova.x.R

class FriendRequestViewHolder(recyclerView: RecyclerView)
    : RecyclerView.ViewHolder(LayoutInflater.from(recyclerView.context).inflate(R.layout.holder_friend_requests, recyclerView, false)),
        View.OnClickListener {

    private val context: Context = recyclerView.context
    private val avatar: VKImageView = itemView.findView(R.id.iv_avatar)
    private val title: TextView = itemView.findView(R.id.tv_title)
    private val subtitle: TextView = itemView.findView(R.id.tv_subtitle)
    private val counter: TextView = itemView.findView(R.id.tv_counter)

    /**
     * Every child view forwards to the same handler, so a tap anywhere opens the friend requests
     * screen.
     */
    init {
        itemView.setOnClickListener(this)
        avatar.setOnClickListener(this)
        title.setOnClickListener(this)
        subtitle.setOnClickListener(this)
        counter.setOnClickListener(this)
    }

    fun bind(notification: FriendRequestsItem) = with(notification) {
        val user = notification.user
        if (user != null) {
            avatar.load(user.photo)
            // Above one unread request, the subtitle names the first sender plus count − 1 others.
            // For example, count 5 gives 4 more.
            if (notification.unreadCount <= 1) {
                subtitle.text = user.fullName
            } else {
                val friendsCount = notification.count - 1
                subtitle.text = context.resources.getQuantityString(R.plurals.not_name_and_n_more_people, friendsCount, user.firstName, friendsCount)
            }
        } else {
            // Cleared because a recycled holder may still show the previous item's avatar and
            // name.
            avatar.clear()
            subtitle.text = ""
        }

        if (notification.isSeen) {
            counter.visibility = View.GONE
        } else {
            counter.visibility = View.VISIBLE
            counter.text = StoriesUtils.formatCount(unreadCount)
        }
    }

    override fun onClick(v: View) {
        FragmentLauncher.start(FriendRequestsFragment::class.java, context)
    }
}
