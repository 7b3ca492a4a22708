package com.vk.profile.adapter.items

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import me.brasavel.appkit.views.UsableRecyclerView
import sova.x.MusicTrackView
import sova.x.R
import sova.x.audio.MusicTrack
import sova.ui.holder.BaseHolder

class MusicTrackItem(val track: MusicTrack, val listener: (MusicTrackItem) -> Unit) : ProfileItem() {

    override fun createViewHolder(parent: ViewGroup) = MusicTrackViewHolder(parent.context)

    override val viewType = -20

    override val spanSize = 0

    class MusicTrackViewHolder(context: Context) : BaseHolder<MusicTrackItem>(FrameLayout(context)),
            UsableRecyclerView.Clickable, UsableRecyclerView.LongClickable {

        private val trackView = MusicTrackView(context)
        /**
         * Copied from the item on every bind, so a recycled holder always calls back the listener
         * of the track it now shows.
         */
        private var listener: ((MusicTrackItem) -> Unit)? = null

        init {
            (itemView as ViewGroup).addView(trackView)
            // Only horizontal padding is added, taken from the post side padding dimension.
            val padding = resources2.getDimensionPixelOffset(R.dimen.post_side_padding)
            itemView.setPadding(padding, 0, padding, 0)
            // Clicks are handled by the recycler view, not by the track view itself
            trackView.setOnClickListener(null)
            trackView.setOnLongClickListener(null)
            trackView.isLongClickable = false
            trackView.isClickable = false
        }

        override fun bind(item: MusicTrackItem) {
            trackView.setData(item.track)
            listener = item.listener
        }

        override fun onClick() {
            listener?.invoke(item)
        }

        override fun onLongClick(): Boolean {
            // Returns whether the track view consumed the long tap.
            return trackView.onLongClick(trackView)
        }

    }
}
