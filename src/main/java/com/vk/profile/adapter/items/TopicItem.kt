/*
 * Shows a board topic row with its title and a subtitle made of the last update date and a
 * pluralised post count. A tap opens the topic screen, marked as admin or closed from the profile
 * and topic flags.
 */
package com.vk.profile.adapter.items

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import me.brasavel.appkit.views.UsableRecyclerView
import sova.api.BoardTopic
import sova.api.ExtendedUserProfile
import sova.ui.holder.BaseHolder
import sova.x.R
import sova.x.TimeUtils
import sova.x.fragments.discussions.BoardTopicViewFragment

class TopicItem(
    val profile: ExtendedUserProfile,
    val ownerId: Int,
    val topic: BoardTopic
) : ProfileItem() {

    override fun createViewHolder(parent: ViewGroup): BaseHolder<TopicItem> {
        return TopicViewHolder(parent.context)
    }

    override val viewType = -21

    override val spanSize = 0

    inner class TopicViewHolder(context: Context) : BaseHolder<TopicItem>(
            R.layout.profile_content_topic,
            context
    ), UsableRecyclerView.Clickable {
        private val titleView: TextView = itemView.findViewById(R.id.title)
        private val subtitleView: TextView = itemView.findViewById(R.id.subtitle)

        override fun bind(item: TopicItem) {
            titleView.text = item.topic.title
            // With numComments 5, the plural form for 5 is chosen and formatted with 5, then
            // placed after the date and a middle dot.
            subtitleView.text = TimeUtils.formatDate(item.topic.updated, true) + " · " + resources2.getQuantityString(
                    R.plurals.topic_posts,
                    item.topic.numComments,
                    item.topic.numComments
            )
        }

        override fun onClick() {
            // The owner id is passed negated: ownerId 42 opens the topic with -42.
            val builder = BoardTopicViewFragment.Builder(item.topic.id, -ownerId, item.topic.title)
            if (profile.adminLevel > 0) builder.setAdmin(true)
            // Infix and binds tighter than >, so only bit 1 is tested: flags 3 marks the topic
            // closed, flags 2 does not.
            if (item.topic.flags and 1 > 0) builder.setClosed(true)
            builder.go(titleView.context)
        }
    }
}
