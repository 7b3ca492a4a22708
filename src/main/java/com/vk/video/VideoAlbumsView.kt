/*
 * Shows a paged, checkable list of one owner's video albums for a single video and saves changes
 * to which albums hold it. As the Paginator loads pages through VideoGetAlbumsByVideo, onNewData
 * turns them into AlbumItem rows, puts the "uploaded" and "added" pseudo rows first on the first
 * load, and records each row's loaded checked state in checkedStates. Taps change only
 * AlbumItem.checked. saveChanges compares those values with checkedStates and sends one
 * SetVideoAlbumsMethod call for the difference. It then broadcasts a reload, tells
 * VideoIntentReader and shows a toast.
 */
package com.vk.video

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.util.SparseBooleanArray
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.vk.core.util.ToastUtils
import com.vk.extensions.findViewByIdNoClick
import com.vk.lists.AbstractPaginatedView
import com.vk.lists.ItemListAdapter
import com.vk.lists.Paginator
import com.vk.lists.RecyclerPaginatedView
import com.vk.navigation.NavigationArgs
import io.reactivex.functions.Consumer
import sova.x.R
import sova.api.VideoFile
import sova.api.video.SetVideoAlbumsMethod
import sova.api.video.VideoGetAlbumsByVideo
import sova.x.data.PrivacyRules
import sova.x.fragments.videos.VideoIntentReader
import sova.ui.holder.BaseHolder
import sova.app.utils.L

class VideoAlbumsView(context: Context, private val ownerId: Int, private val video: VideoFile) : Paginator.PageLoader<VideoGetAlbumsByVideo.Result> {

    /**
     * Error callback for the album-page subscription: it casts whatever it receives to Throwable
     * and logs it with L.d; a single shared INSTANCE serves all views.
     */
    private class ErrorLogger<T> : Consumer<T> {
        override fun accept(t: T) {
            L.d(t as Throwable)
        }

        companion object {
            internal val INSTANCE = ErrorLogger<Any>()
        }
    }

    private val adapter = AlbumsAdapter()
    /**
     * Checked state of each album id as loaded from the server, never changed by taps;
     * SparseBooleanArray.get returns false for ids never stored, such as the "uploaded" row (-1).
     */
    private val checkedStates = SparseBooleanArray()
    private val recyclerView = RecyclerPaginatedView(context)
    private val paginationHelper: Paginator
    private val clickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            // A checkbox carries its adapter position as tag (set in onBindViewHolder), so the
            // tapped row's AlbumItem takes the checkbox's new value.
            if (v is CheckBox) {
                adapter.getItem(v.tag as Int).checked = v.isChecked
            } else {
                // A row container carries its holder as tag; performClick toggles the checkbox and
                // re-enters this listener through the checkbox branch, while taps on non-album
                // rows are ignored.
                val viewHolder = v.tag as? AlbumViewHolder
                if (viewHolder != null) {
                    if (viewHolder.isItemEnabled()) {
                        viewHolder.checkBox.performClick()
                    }
                    return
                }
            }
        }
    }
    private val uploadedItem: AlbumItem
    private val addedItem: AlbumItem

    val view: View
        get() = recyclerView

    init {
        // Ids -1 and -2 stand for the "uploaded" and "added" pseudo albums
        uploadedItem = AlbumItem(-1, context.getString(R.string.video_album_uploaded), false, false, true)
        // "Uploaded" is not an album, so its checkbox is disabled and shown checked; "added"
        // counts as an album, so saveChanges includes it, and onNewData sets its checked value.
        addedItem = AlbumItem(-2, context.getString(R.string.video_album_added), false, true, false)
        recyclerView.setSwipeRefreshEnabled(false)
        recyclerView.setLayoutType(AbstractPaginatedView.LayoutType.LINEAR).build()
        recyclerView.setAdapter(adapter)
        // The Paginator calls back into loadFirstPage, loadNext and onNewData of this object; it
        // is bound once the adapter is attached.
        paginationHelper = Paginator.builder(this).buildAndBind(recyclerView)
    }

    fun setMinHeight(height: Int) {
        recyclerView.setMinimumHeight(height)
    }

    fun saveChanges(context: Context) {
        val albumBeforeIds = ArrayList<Int>()
        val albumNowIds = ArrayList<Int>()

        // Only album rows whose checked value differs from the loaded one count: loaded unchecked
        // and now checked goes to albumBeforeIds, loaded checked and now unchecked goes to
        // albumNowIds. E.g. loaded {5: true, 7: false}, now {5: false, 7: true} gives
        // albumBeforeIds [7] and albumNowIds [5].
        for (album in adapter.items.filter { it.isAlbum && it.checked != checkedStates.get(it.id) }) {
            if (checkedStates.get(album.id)) {
                albumNowIds.add(album.id)
            } else {
                albumBeforeIds.add(album.id)
            }
        }

        // With no difference there is no request, broadcast or toast.
        if (albumBeforeIds.isEmpty() && albumNowIds.isEmpty()) {
            return
        }

        SetVideoAlbumsMethod(ownerId, video.ownerId, video.videoId, albumBeforeIds, albumNowIds).toObservable().subscribe(object : ApiErrorObserver<Boolean>(context) {
            // The Boolean result is not inspected; any onNext sends the reload broadcast, which
            // only receivers holding the named permission get.
            override fun onNext(ok: Boolean) {
                val intent = Intent("com.vkontakte.android.RELOAD_VIDEO_ALBUMS")
                intent.putExtra(NavigationArgs.TARGET_ID_KEY, ownerId)
                context.sendBroadcast(intent, "sova.x.permission.ACCESS_DATA")
                VideoIntentReader.onAlbumsChanged(context, video, ownerId, albumBeforeIds, albumNowIds)
                showChangeToast(context, albumBeforeIds, albumNowIds)
            }
        })
    }

    /**
     * albumBeforeIds is checked first, so when albums were both gained and lost only the "added"
     * message shows; e.g. one gained and two lost gives video_added_into_album with the gained
     * album's title, which is null if that id is not among the loaded items.
     */
    private fun showChangeToast(context: Context, albumBeforeIds: ArrayList<Int>, albumNowIds: ArrayList<Int>) {
        if (albumBeforeIds.size == 1) {
            val album = adapter.items.firstOrNull { it.id == albumBeforeIds[0] }
            ToastUtils.showToast(context.getString(R.string.video_added_into_album, video.title, album?.title))
        } else if (albumBeforeIds.size > 1) {
            ToastUtils.showToast(context.getString(R.string.video_added_into_albums, video.title))
        } else if (albumNowIds.size == 1) {
            val album = adapter.items.firstOrNull { it.id == albumNowIds[0] }
            ToastUtils.showToast(context.getString(R.string.video_removed_from_album, video.title, album?.title))
        } else if (albumNowIds.size > 1) {
            ToastUtils.showToast(context.getString(R.string.video_removed_from_albums, video.title))
        }
    }

    /**
     * Always starts at offset 0; isRefresh is not used.
     */
    override fun loadFirstPage(paginator: Paginator, isRefresh: Boolean): io.reactivex.Observable<VideoGetAlbumsByVideo.Result> {
        return loadNext(0, paginator)
    }

    override fun loadNext(offset: Int, paginator: Paginator): io.reactivex.Observable<VideoGetAlbumsByVideo.Result> {
        return VideoGetAlbumsByVideo(ownerId, video.ownerId, video.videoId, paginator.pageSize, offset).toObservable()
    }

    override fun onNewData(response: io.reactivex.Observable<VideoGetAlbumsByVideo.Result>, isFirst: Boolean, paginator: Paginator) {
        response.subscribe(Consumer<VideoGetAlbumsByVideo.Result> { result ->
            val resultList = ArrayList<AlbumItem>()
            // The pseudo rows are added only while the adapter is empty, so later pages do not
            // repeat them; "uploaded" appears only when the album owner also owns the video, and
            // "added" is checked when id -2 is in result.albumIds.
            if (adapter.itemCount == 0) {
                if (ownerId == video.ownerId) {
                    resultList.add(uploadedItem)
                }
                addedItem.checked = result.albumIds.contains(-2)
                checkedStates.put(-2, addedItem.checked)
                resultList.add(addedItem)
            }

            for (album in result.albums) {
                // An album is editable when it has no privacy rules or its first rule is PUBLIC;
                // otherwise disabled is true, which only shows the privacy icon and leaves the
                // checkbox usable. E.g. a first rule that is not PUBLIC shows the icon on a row
                // that can still be checked.
                val rule = if (album.privacy.isEmpty()) null else album.privacy[0]
                val editable = rule == null || PrivacyRules.PUBLIC.key() == rule.key()
                val checked = result.albumIds.contains(album.id)
                resultList.add(AlbumItem(album.id, album.title, !editable, true, checked))
                checkedStates.put(album.id, checked)
            }

            // The first page replaces the adapter contents and later pages append to it.
            if (isFirst) {
                adapter.setItems(resultList)
            } else {
                adapter.addItems(resultList)
            }
            paginator.setTotalCount(result.count)
        }, ErrorLogger.INSTANCE)
    }

    inner class AlbumsAdapter : ItemListAdapter<AlbumItem, RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return AlbumViewHolder(parent, clickListener)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
            (holder as AlbumViewHolder).checkBox.setTag(i)
            holder.setItem(getItem(i))
        }

    }

    inner class AlbumViewHolder(parent: ViewGroup, clickListener: View.OnClickListener) : BaseHolder<AlbumItem>(R.layout.video_album_action_item, parent) {

        private val titleView = itemView.findViewByIdNoClick<TextView>(R.id.title)
        val checkBox: CheckBox
        private var enabled: Boolean = false
        private val container: View
        private val clickListener: View.OnClickListener
        private val privacyIcon = itemView.findViewByIdNoClick<ImageView>(R.id.privacy_icon)

        init {
            container = itemView.findViewByIdNoClick<View>(R.id.container)
            checkBox = itemView.findViewByIdNoClick<CheckBox>(R.id.checkbox)
            enabled = true
            this.clickListener = clickListener
            checkBox.setOnClickListener(clickListener)
            container.setOnClickListener(clickListener)
            // With the holder as tag, clickListener can reach this holder's checkbox from a
            // container tap.
            container.tag = this
        }

        override fun bind(item: AlbumItem) {
            // Only album rows are enabled: other rows get a disabled checkbox and a light grey
            // title, and container taps on them are dropped through isItemEnabled.
            enabled = item.isAlbum
            checkBox.isEnabled = item.isAlbum
            checkBox.isChecked = item.checked
            titleView.setTextColor(if (item.isAlbum) Color.BLACK else Color.LTGRAY)
            titleView.text = item.title
            privacyIcon.visibility = if (item.disabled) View.VISIBLE else View.GONE
        }

        fun isItemEnabled(): Boolean {
            return enabled
        }

    }

    /**
     * checked is the only mutable field; clicks update it and saveChanges compares it with
     * checkedStates.
     */
    inner class AlbumItem(val id: Int, val title: String, val disabled: Boolean, val isAlbum: Boolean, var checked: Boolean)

    companion object

}
