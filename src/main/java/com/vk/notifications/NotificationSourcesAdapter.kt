package com.vk.notifications

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.extensions.find
import com.vk.imageloader.view.VKImageView
import com.vk.lists.ItemListAdapter
import sova.x.UserProfile
import sova.x.R

/**
 * The sources of one notification setting (people and communities, a community as a profile with
 * a negative id): photo and name, and a remove button when onRemove is given.
 */
class NotificationSourcesAdapter(private val onRemove: ((UserProfile) -> Unit)?) : ItemListAdapter<UserProfile, NotificationSourcesAdapter.SourceHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SourceHolder =
            SourceHolder(LayoutInflater.from(parent.context).inflate(R.layout.not_settings_source_item, parent, false))

    override fun onBindViewHolder(holder: SourceHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class SourceHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val photo: VKImageView = view.find(R.id.photo)
        private val name: TextView = view.find(R.id.title)
        private val remove: View = view.find(R.id.remove)

        fun bind(profile: UserProfile) {
            photo.load(profile.photo)
            name.text = profile.fullName
            remove.visibility = if (onRemove != null) View.VISIBLE else View.GONE
            remove.setOnClickListener { onRemove?.invoke(profile) }
        }
    }
}
