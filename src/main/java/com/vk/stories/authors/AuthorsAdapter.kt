/*
 * Binds a list of Measurable items to author rows. Each item's size serves as its view type, and
 * the click callback is handed to every AuthorHolder the adapter creates.
 */
package com.vk.stories.authors

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.vk.common.base.Measurable
import com.vk.lists.ItemListAdapter

class AuthorsAdapter(private val onItemClick: ((AuthorItem) -> Unit)? = null)
    : ItemListAdapter<Measurable, RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            // Only size 1, which AuthorItem returns, is supported; any other size throws here.
            1 -> return AuthorHolder(parent, onItemClick)
            else -> throw IllegalStateException("Unsupported view type")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)

        // Holders of any other type are left unbound.
        when (holder) {
            is AuthorHolder -> holder.setItem(item as AuthorItem)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return getItem(position).size
    }
}
