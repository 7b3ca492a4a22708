/*
 * Supplies MediaAlbum entries to an Android Spinner. The collapsed view shows only the selected
 * album's name, and each dropdown row shows its cover, name and item count. Both paths reuse the
 * holder kept in a recycled view's tag, or else create a new holder. In either case the holder's
 * getView2 produces the bound view. setItems replaces the whole list and tells the spinner to
 * redraw.
 */
package com.vk.newsfeed.posting.attachments.gallery

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.SpinnerAdapter
import android.widget.TextView
import com.vk.attachpicker.widget.ViewBinder
import com.vk.core.util.AppContextHolder
import com.vk.extensions.setVisible
import com.vk.imageloader.ImageLoader
import com.vk.imageloader.view.VKImageView
import com.vk.mediastore.MediaAlbum
import sova.x.R

class AlbumSpinnerAdapter : BaseAdapter(), SpinnerAdapter {

    private val albums = ArrayList<MediaAlbum>()

    /**
     * Binds whatever position the spinner reports as selected, not the requested one. For example,
     * with itemPosition 0 and selectedItemPosition 3, albums[3] is bound.
     */
    override fun getView(itemPosition: Int, v: View?, parent: ViewGroup?): View {
        // The collapsed spinner always shows the currently selected album
        var position=itemPosition
        if(parent is AdapterView<*>){
            val selection=parent.selectedItemPosition
            // A negative value means nothing is selected (for example -1), so the requested
            // position is kept.
            if(selection>=0){
                position=selection
            }
        }
        // Any tag on a recycled view is cast to AlbumItemHolder, so views from this path must only
        // be recycled back into this path.
        return ((if (v != null && v.tag != null) v.tag else AlbumItemHolder(parent)) as AlbumItemHolder)
                .getView2(parent?.context, v, position, 0, albums[position])
    }


    override fun getDropDownView(position: Int, v: View?, parent: ViewGroup?): View {
        // Uses the application context instead of the parent's context, and the requested position
        // is bound unchanged.
        return ((if (v != null && v.tag != null) v.tag else DropDownHolder(parent)) as DropDownHolder)
                .getView2(AppContextHolder.appContext, v, position, 0, albums[position])
    }

    override fun getItem(position: Int): Any {
        return albums[position]
    }

    override fun getCount(): Int {
        return albums.size
    }

    /**
     * Ids are just positions, so an id can point to a different album after setItems.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list do not
     * show until setItems is called again.
     */
    fun setItems(list: List<MediaAlbum>) {
        albums.clear()
        albums.addAll(list)
        notifyDataSetChanged()
    }

    class DropDownHolder(private val parent: ViewGroup?) : ViewBinder<MediaAlbum>() {

        private var coverView: VKImageView? = null
        private var titleView: TextView? = null
        private var countView: TextView? = null
        private var rootView: View? = null

        override fun bindView(holderContext: Context?, position: Int, itemId: Int, mediaAlbum: MediaAlbum?) {
            if (mediaAlbum == null) {
                return
            }

            // Albums with no cover URI get a fixed placeholder drawable instead of a loaded image.
            if (mediaAlbum.getCover()?.uri == null) {
                coverView?.setImageResource(R.drawable.picker_ic_gallery_more_photos)
            } else {
                coverView?.load(mediaAlbum.getCover()?.uri, ImageLoader.getLoadParams(false))
            }

            // An empty album centres its title vertically and hides the count. Otherwise the title
            // sits at the bottom with a dimension-based margin, leaving room for the visible
            // count.
            if (mediaAlbum.getCount() == 0) {
                (titleView?.layoutParams as FrameLayout.LayoutParams).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    bottomMargin = 0
                }
                // The layout params were changed in place, and assigning them back makes the view
                // apply the new gravity and margin.
                titleView?.layoutParams = titleView?.layoutParams
                countView?.setVisible(false)
            } else {
                (titleView?.layoutParams as FrameLayout.LayoutParams).apply {
                    gravity = Gravity.BOTTOM
                    // Falls back to a zero margin when no context is given.
                    bottomMargin = holderContext?.resources?.getDimensionPixelSize(R.dimen.newsfeed_newpost_holder_attach_gallery_album_title_bottom_space) ?: 0
                }
                titleView?.layoutParams = titleView?.layoutParams
                countView?.setVisible(true)
                countView?.text = mediaAlbum.getCount().toString()
            }
            titleView?.text = mediaAlbum.getName()
        }

        /**
         * Fills the view fields that bindView reads, so it has to run before binding.
         */
        override fun createView(context: Context): View {
            rootView = LayoutInflater.from(context).inflate(R.layout.holder_attach_spinner_dropdown_gallery_item, parent, false)
            coverView = rootView?.findViewById(R.id.holder_attach_gallery_album_image)
            titleView = rootView?.findViewById(R.id.holder_attach_gallery_album_title_text)
            countView = rootView?.findViewById(R.id.holder_attach_gallery_album_amount_text)
            return rootView as View
        }
    }

    class AlbumItemHolder(private val parent: ViewGroup?) : ViewBinder<MediaAlbum>() {

        private var titleView: TextView? = null
        private var rootView: View? = null

        private fun bindView(album: MediaAlbum?) {
            // A null album returns early, so the title keeps any previously bound text.
            titleView?.text = album?.getName() ?: return
        }

        override fun bindView(holderContext: Context?, position: Int, itemId: Int, mediaAlbum: MediaAlbum?) {
            bindView(mediaAlbum)
        }

        override fun createView(context: Context): View {
            rootView = LayoutInflater.from(context).inflate(R.layout.holder_attach_spinner_item, parent, false)
            titleView = rootView?.findViewById(R.id.attach_spinner_item_text)
            return rootView as View
        }
    }
}
