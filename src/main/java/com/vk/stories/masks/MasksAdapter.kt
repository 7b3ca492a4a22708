/*
 * Binds MasksListItem rows to MaskViewHolder views and marks the row whose mask equals
 * selectedMask as selected. Setting selectedMask tells the listener and then rebinds every row.
 * indexOf finds a mask's row by equality.
 */
package com.vk.stories.masks

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.vk.dto.masks.Mask
import com.vk.dto.masks.MasksListItem
import com.vk.lists.ItemListAdapter
import com.vk.masks.MaskViewHolder

class MasksAdapter(val listener: Listener) : ItemListAdapter<MasksListItem, RecyclerView.ViewHolder>() {

    companion object {
        private const val NO_SELECTION = 0

        @JvmStatic
        fun noSelection(): Int = NO_SELECTION
    }

    init {
        // Stable ids come from getItemId, so ids stay tied to masks, not positions.
        setHasStableIds(true)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val masksHolder = holder as MaskViewHolder
        val masksItem = getItem(position) as MasksListItem
        masksHolder.bind(masksItem.mask, masksItem.mask == selectedMask)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return MaskViewHolder(parent.context, parent, this)
    }

    override fun getItemId(position: Int): Long {
        // The id is the mask id's hashCode widened to Long.
        return (getItem(position) as MasksListItem).mask.id.hashCode().toLong()
    }

    var selectedMask: Mask? = null
        set(selectedMask) {
            field = selectedMask
            // The listener runs before the rebind, so it already sees the new selection;
            // notifyDataSetChanged then redraws every row's selected state.
            listener.onMaskChanged()
            notifyDataSetChanged()
        }

    fun indexOf(mask: Mask?): Int {
        if (mask == null) {
            return -1
        } else {
            return indexOfItem { mask == (it as MasksListItem).mask }
        }
    }

    interface Listener {
        fun onMaskSelected(position: Int, mask: Mask)

        fun onMaskChanged()

    }
}
