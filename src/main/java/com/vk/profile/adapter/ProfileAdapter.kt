package com.vk.profile.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.vk.profile.adapter.items.ProfileItem
import me.brasavel.appkit.views.UsableRecyclerView
import sova.ui.holder.BaseHolder
import sova.x.ui.recyclerview.ItemFlagsProvider

/**
 * Every per-position answer (view type, span, image URL, image count) is read live from this list, so it
 * must not change without notifying the adapter.
 */
class ProfileAdapter(private val items: ArrayList<ProfileItem>) : UsableRecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemFlagsProvider {
    override fun getItemCount() = items.size
    override fun getItemViewType(position: Int) = items[position].viewType
    /**
     * The unchecked cast holds only while each holder comes from createViewHolder of an item with
     * the same view type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as BaseHolder<ProfileItem>).setItem(items[position])
    }

    // The first item with a matching view type creates the holder; the first item is the fallback
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // With an empty list, items[0] throws IndexOutOfBoundsException.
        return items.firstOrNull { it.viewType == viewType }?.createViewHolder(parent)
                ?: items[0].createViewHolder(parent)
    }

    override fun getSpanSize(position: Int) = items[position].spanSize
    override fun getImageURL(position: Int, sectionPosition: Int) = items[position].getImageURL(sectionPosition)
    override fun getImageCountForItem(position: Int) = items[position].imageCount
    override fun getItemFlags(position: Int) = items[position].getShape()
}
