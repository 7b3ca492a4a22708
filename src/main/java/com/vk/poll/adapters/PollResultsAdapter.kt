/*
 * Adapter for the poll results list, laid out as a header, a spacer, one row per answer, a second
 * spacer and a footer with the vote total. setResults stores the result and copies its answers
 * into the list. Nothing is shown until answers exist. getItemViewType maps positions to row
 * kinds, and onBindViewHolder shifts positions by two to reach the answer index.
 */
package com.vk.poll.adapters

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.vk.lists.ItemListAdapter
import com.vk.poll.entities.PollAnswer2
import com.vk.poll.entities.PollResult
import sova.x.attachments.PollAttachment

class PollResultsAdapter(private val attachment: PollAttachment, private val onItemClick: (PollAnswer2) -> Unit)
    : ItemListAdapter<PollAnswer2, RecyclerView.ViewHolder>() {

    companion object {
        private const val ITEM_HEADER_TYPE = 0
        private const val ITEM_DATA_TYPE = 1
        private const val ITEM_FOOTER_TYPE = 2
        private const val ITEM_BLANCE_TYPE = 3
    }

    private var results: PollResult? = null

    fun getResults(): PollResult? {
        return results
    }

    fun setResults(results: PollResult?) {
        this.results = results

        // A null result is stored, but the old items stay and the list is not refreshed.
        results?.let {
            setItems(results.poll.answers)
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM_HEADER_TYPE -> PollResultHeaderViewHolder(parent)
            ITEM_DATA_TYPE -> PollResultsItemViewHolder(parent, onItemClick)
            ITEM_FOOTER_TYPE -> PollResultFooterViewHolder(parent)
            ITEM_BLANCE_TYPE -> PollResultSpaceViewHolder(parent)
            else -> throw IllegalStateException("Unsupported view type, check it!")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Two rows, the header and the first spacer, come before the answers, so position 2 is
        // answer 0. getOrNull skips positions outside the answers.
        val fixedPosition = position - 2
        when (holder) {
            is PollResultsItemViewHolder -> {
                getItems().getOrNull(fixedPosition)?.let { item ->
                    holder.bind(item, results?.poll, attachment)
                }
            }
            is PollResultHeaderViewHolder -> {
                holder.setItem(attachment)
            }
            is PollResultFooterViewHolder -> {
                // Passes the poll's total votes, or null when there are no results yet.
                holder.setItem(results?.poll?.votes)
            }
        }
    }

    override fun getItemCount(): Int {
        return if (getItems().isNotEmpty()) {
            getSize() + 4 // +4 it means ((header + space) + (space + footer))
        } else {
            0 // no results yet
        }
    }

    /**
     * With 3 answers: position 0 is the header, 1 is a spacer, 2 to 4 are answers, 5 is a spacer
     * (getSize() + 2) and 6 is the footer.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> ITEM_HEADER_TYPE
            position == 1 -> ITEM_BLANCE_TYPE
            position == getSize() + 2 -> ITEM_BLANCE_TYPE
            (position - 2) < getSize() -> ITEM_DATA_TYPE
            else -> ITEM_FOOTER_TYPE
        }
    }
}
