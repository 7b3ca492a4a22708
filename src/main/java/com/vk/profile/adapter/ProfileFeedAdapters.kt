/*
 * Each adapter shows a fixed list it is given, one holder per item, bound by position. The photos
 * adapter also reports one image per item, using the same 120dp width its holder loads. A tap on a
 * photo opens PhotoViewer over the whole list; the viewer asks the strip for on-screen bounds of
 * photos. Goods reuse GoodHolder at a fixed width, while videos build their own vertical
 * cover-and-title layout.
 */
package com.vk.profile.adapter

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.vk.common.links.LinkOpener2
import com.vk.dto.photo.Photo
import com.vk.imageloader.view.VKImageView
import me.brasavel.appkit.utils.Dimens
import me.brasavel.appkit.views.UsableRecyclerView
import sova.api.VideoFile
import sova.ui.holder.BaseHolder
import sova.x.PhotoViewer
import sova.x.data.Good
import sova.x.ui.holder.market.GoodHolder

/*
 * The horizontal strips of a profile's sections: photos, goods and videos.
 */

/** The photos strip: square thumbnails; a tap shows the photos in the viewer from that one. */
abstract class PhotosFeedAdapter(val photos: List<Photo>, val list: UsableRecyclerView) :
        UsableRecyclerView.Adapter<PhotosFeedAdapter.PhotoHolder>() {

    override fun getItemCount() = photos.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PhotoHolder(parent)

    override fun onBindViewHolder(holder: PhotoHolder, position: Int) = holder.setItem(photos[position])

    /**
     * Each photo cell loads exactly one image, the one getImageURL names.
     */
    override fun getImageCountForItem(position: Int) = 1

    /**
     * Requests the same 120dp width as bind, so both give the same URL; with no matching image the
     * URL is null.
     */
    override fun getImageURL(position: Int, image: Int): String? = photos[position].getImageByWidth(Dimens.dp(120f))?.url

    /**
     * Inner so that onClick can reach the adapter's photos and list.
     */
    inner class PhotoHolder(parent: ViewGroup) : BaseHolder<Photo>(VKImageView(parent.context)), UsableRecyclerView.Clickable {
        init {
            // Square cell matching the 120dp width of the image it loads.
            itemView.layoutParams = RecyclerView.LayoutParams(Dimens.dp(120f), Dimens.dp(120f))
        }

        override fun bind(item: Photo) {
            (itemView as VKImageView).load(item.getImageByWidth(Dimens.dp(120f))?.url)
        }

        override fun onClick() {
            // The viewer gets the whole list and starts at the tapped position, so it can page
            // through every photo of the strip.
            PhotoViewer(itemView.context, photos, adapterPosition, object : PhotoViewer.PhotoViewerAdapter() {
                override fun getPhotoBounds(index: Int, bounds: Rect, clip: Rect) {
                    // findViewHolderForAdapterPosition returns null for a photo not laid out in
                    // the strip, and then bounds are left as passed in.
                    list.findViewHolderForAdapterPosition(index)?.itemView?.getGlobalVisibleRect(bounds)
                }
            }).show()
        }
    }
}

/** The photos of the owner's main album. */
class AlbumPhotosAdapter(photos: List<Photo>, list: UsableRecyclerView) : PhotosFeedAdapter(photos, list)

/** The owner's latest photos (no main album). */
class PhotosAdapter(photos: List<Photo>, list: UsableRecyclerView) : PhotosFeedAdapter(photos, list)

/** The goods strip; count: how many goods the owner has in all. */
class GoodsAdapter(val goods: List<Good>, val list: UsableRecyclerView, val count: Int) :
        UsableRecyclerView.Adapter<GoodHolder>() {

    override fun getItemCount() = goods.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = GoodHolder(parent).apply {
        // Every good is 136dp wide; its height follows the content.
        itemView.layoutParams = RecyclerView.LayoutParams(Dimens.dp(136f), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onBindViewHolder(holder: GoodHolder, position: Int) = holder.setItem(goods[position])
}

/** The videos strip: a cover with the title under it; a tap opens the video. */
class VideosAdapter(val videos: List<VideoFile>) : UsableRecyclerView.Adapter<VideosAdapter.VideoHolder>() {

    override fun getItemCount() = videos.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VideoHolder(parent)

    override fun onBindViewHolder(holder: VideoHolder, position: Int) = holder.setItem(videos[position])

    /**
     * Not inner: the holder needs only its own item.
     */
    class VideoHolder(parent: ViewGroup) : BaseHolder<VideoFile>(LinearLayout(parent.context)), UsableRecyclerView.Clickable {
        private val cover = VKImageView(parent.context)
        private val title = TextView(parent.context)

        init {
            val layout = itemView as LinearLayout
            layout.orientation = LinearLayout.VERTICAL
            // Each cell is 200dp wide, and the cover below fills that width at 112dp height.
            layout.layoutParams = RecyclerView.LayoutParams(Dimens.dp(200f), ViewGroup.LayoutParams.MATCH_PARENT)
            layout.addView(cover, LinearLayout.LayoutParams(Dimens.dp(200f), Dimens.dp(112f)))
            title.maxLines = 2
            title.ellipsize = TextUtils.TruncateAt.END
            title.gravity = Gravity.START
            layout.addView(title)
        }

        override fun bind(item: VideoFile) {
            cover.load(item.photo)
            title.text = item.title
        }

        override fun onClick() {
            // A null accessKey is passed as an empty string.
            LinkOpener2.openVideo(itemView.context, item.ownerId, item.videoId, "wall_group", null, item.accessKey ?: "", null)
        }
    }
}
