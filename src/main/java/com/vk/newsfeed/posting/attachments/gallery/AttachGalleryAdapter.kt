/*
 * Shows media store entries in a RecyclerView, optionally preceded by one header row with photo
 * and video buttons. Each adapter position is offset by headerCount (0 or 1) to reach the entry
 * list. Header clicks go to ItemClickListener, while media holders are wired through
 * withClickListener to the int listener given to the base adapter.
 */
package com.vk.newsfeed.posting.attachments.gallery

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.attachpicker.PickerIntents
import com.vk.attachpicker.adapter.ItemClickAdapter
import com.vk.attachpicker.holder.MediaHolder
import com.vk.attachpicker.widget.IntListener
import com.vk.extensions.setGuardedClickListener
import com.vk.mediastore.MediaStoreEntry
import sova.x.R

class AttachGalleryAdapter(private val picker: PickerIntents,
                            private val listener: ItemClickListener,
                            columnCount: Int,
                            listener2: IntListener) : ItemClickAdapter<RecyclerView.ViewHolder>(listener2) {

    companion object {
        private const val TYPE_HEADER = 1
    }

    // Fixed column count; the constructor argument is not used
    private val columns = 3

    private val items = ArrayList<MediaStoreEntry>()

    /**
     * Changing this flag does not notify the RecyclerView itself. It takes effect at the next
     * refresh, such as setItems.
     */
    var hasHeader: Boolean = false

    init {
        // Stable ids come from getItemId: -1 for the header and the entry id for media.
        setHasStableIds(true)
    }

    val headerCount: Int
        get() = if (hasHeader) 1 else 0

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType != TYPE_HEADER) {
            withClickListener(MediaHolder(viewGroup.context, picker, this, false))
        } else PhotoVideoHolder(viewGroup, listener)

    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        // Only exact MediaHolder instances are bound, and the header needs no binding. With a
        // header, adapter position 1 binds items[0].
        if (viewHolder.javaClass == MediaHolder::class.java) {
            (viewHolder as MediaHolder).bind(i - headerCount, items[i - headerCount])
        }
    }

    override fun getItemCount(): Int {
        return items.size + headerCount
    }

    override fun getItemViewType(position: Int): Int {
        // Media rows use view type 0, and only position 0 becomes the header when hasHeader is
        // true.
        return if (position != 0 || !hasHeader) 0 else TYPE_HEADER
    }

    override fun getItemId(position: Int): Long {
        return if (position == 0 && hasHeader) {
            -1
        } else {
            // For example, with a header, position 2 returns the id of items[1].
            items[position - headerCount].id.toLong()
        }
    }

    fun setItems(list: List<MediaStoreEntry>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Takes an index into the entry list, not an adapter position, so no header offset is applied.
     */
    fun getItem(position: Int): MediaStoreEntry {
        return items[position]
    }

    fun getItems(): ArrayList<MediaStoreEntry> {
        // Returns a copy, so callers cannot change the adapter's list.
        return ArrayList(items)
    }

    interface ItemClickListener {
        fun onPhotoClick()
        fun onVideoClick()
    }

    private class PhotoVideoHolder internal constructor(viewGroup: ViewGroup, private val listener: ItemClickListener) : RecyclerView.ViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.holder_posting_photo_video, viewGroup, false)), View.OnClickListener {

        init {
            itemView.findViewById<View>(R.id.posting_photo_video_photo_view).setGuardedClickListener(this)
            itemView.findViewById<View>(R.id.posting_photo_video_video_view).setGuardedClickListener(this)
        }

        override fun onClick(view: View?) {
            // A null view returns early, and clicks from any other id are ignored.
            when (view?.id ?: return) {
                R.id.posting_photo_video_photo_view -> listener.onPhotoClick()
                R.id.posting_photo_video_video_view -> listener.onVideoClick()
            }
        }
    }
}
