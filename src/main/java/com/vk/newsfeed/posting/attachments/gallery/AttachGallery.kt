/*
 * Defines the contract between the attachment gallery's presenter and its view. The presenter
 * handles int events, header photo/video clicks, permission results and activity results. It
 * drives the view through the View2 calls, which cover the counter, columns, media list, albums,
 * tabs, selection mode, loading and empty state.
 */
package com.vk.newsfeed.posting.attachments.gallery

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.vk.attachpicker.PickerIntents
import com.vk.attachpicker.widget.IntListener
import com.vk.mediastore.MediaAlbum
import com.vk.mediastore.MediaStoreEntry
import pub.devrel.easypermissions.EasyPermissions

interface AttachGallery {

    interface Presenter : IntListener, AttachGalleryAdapter.ItemClickListener, EasyPermissions.PermissionCallbacks {
        companion object

        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

        val picker: PickerIntents

        fun onCreate(savedInstanceState: Bundle?)
        fun showPhotos()
        fun showVideos()
        fun showAlbumPicker()

        /**
         * Receives the chosen album together with a position.
         */
        fun onMediaSelected(album: MediaAlbum, position: Int)
    }

    interface View2 {
        fun getActivity(): Activity
        fun getContainer(): FrameLayout
        fun setCounter(count: Int)

        fun setColumnCount(count: Int)

        fun setHeaderVisible(visible: Boolean)

        /**
         * hasHeader tells the view whether a leading photo/video header row precedes the media
         * entries.
         */
        fun setMediaItems(items: List<MediaStoreEntry>, hasHeader: Boolean)

        fun handleIntent(intent: Intent?)

        /**
         * The view decides how the lambda is scheduled and run after the delay.
         */
        fun runDelayed(runnable: () -> Unit, delay: Long)

        fun setAlbums(albums: List<MediaAlbum>)

        fun setTitleVisible(visible: Boolean)

        fun setSpinnerEnabled(enabled: Boolean)

        fun setButtonEnabled(enabled: Boolean)

        fun setSelectedTab(tab: Int)

        fun setSelectionMode(selectionMode: Boolean)

        fun setScrollEnabled(enabled: Boolean)

        fun setLoading(loading: Boolean)

        fun showEmptyState()

        fun hideAll()
    }
}
