/*
 * Presenter for a gallery attachment picker: it loads device albums once storage access is granted
 * and fills the view's album spinner with them. It also keeps a multi-selection capped by an
 * attachment limit, and turns camera or picker results into intents passed to view.handleIntent.
 * onCreate must run first. It reads the limits from the bundle, builds the permission helper whose
 * granted action loads the albums, and wires the selection listeners. The shared state includes
 * selectedPosition, which links album reloads to onMediaSelected, while attachmentCount and
 * maxAttachments together decide whether a newly picked entry is kept.
 */
package com.vk.newsfeed.posting.attachments.gallery

import android.Manifest
import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.vk.attachpicker.AlbumQueries
import com.vk.attachpicker.PickerIntents
import com.vk.attachpicker.UiThread2
import com.vk.attachpicker.util.MediaFiles
import com.vk.mediastore.MediaAlbum
import com.vk.mediastore.MediaStorage
import com.vk.mediastore.MediaStoreEntry
import com.vk.permission.PermissionHelper
import com.vk.permission.PermissionRationale
import pub.devrel.easypermissions.EasyPermissions
import sova.x.R
import sova.x.attachments.PhotoAttachment

class GalleryPresenter(private val view: AttachGallery.View2) : AttachGallery.Presenter {

    private companion object {
        /**
         * Requested separately from the storage permissions, when the photo or video capture flow
         * starts.
         */
        private val CAMERA_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
    }

    /**
     * Only the first entry is checked in showPhotos; the whole array goes to the rationale helper
     * and to the granted or denied handlers.
     */
    private val permissions: Array<String> = PermissionHelper.externalStoragePermissions

    /**
     * Holds the entries picked in the gallery; exposed as picker and capped at maxAttachments in
     * onCreate.
     */
    private val selection = PickerIntents()
    /**
     * Index of the album last opened through onMediaSelected; reused after the albums reload, and
     * reset to 0 when it falls outside the new list.
     */
    private var selectedPosition: Int = 0

    /**
     * Created in onCreate; while it is still null, the permission callbacks forward nothing.
     */
    private var permissionHelper: PermissionRationale? = null

    /**
     * Attachments already present, read from the bundle key currAtt; they count against
     * maxAttachments together with the new selection.
     */
    private var attachmentCount: Int = 0

    override val picker: PickerIntents
        get() = selection

    /**
     * Default cap of 10, replaced by the bundle key maxAtt when that key is present.
     */
    private var maxAttachments: Int = 10

    override fun onCreate(bundle: Bundle?) {

        var takePhoto = false
        if (bundle != null) {
            takePhoto = bundle.getBoolean("takePhoto", false)
        }
        // Without a bundle, takePhoto stays false and both counts keep their defaults.
        if (bundle != null) {
            attachmentCount = bundle.getInt("currAtt", attachmentCount)
            maxAttachments = bundle.getInt("maxAtt", maxAttachments)
        }

        permissionHelper = PermissionRationale.Factory.create(
                view.getActivity(),
                view as Fragment,
                view.getContainer(),
                R.string.permissions_storage,
                R.string.permissions_storage,
                PermissionHelper.defaultRequestCode,
                permissions,
                permissions,
                {
                    // Runs as the helper's granted action: it loads the albums, then picks between
                    // a fixed two-entry list with the spinner off and the real list plus an extra
                    // -101 entry with the spinner on.
                    MediaStorage.loadAlbums(111, AlbumQueries.forMediaType(111), 0, object : MediaStorage.AlbumsCallback {
                        override fun onAlbumsLoaded(albums: ArrayList<MediaAlbum>?) {
                            view.setLoading(false)

                            // An empty result gets two fixed entries with ids -100 and -101, and
                            // the view switches to selection mode with the spinner disabled.
                            if (albums != null && albums.isEmpty()) {
                                val context = view.activity
                                albums += MediaAlbum(-100, context?.getString(R.string.all_photos) ?: "")
                                albums += MediaAlbum(-101, context?.getString(R.string.picker_tab_vk_photo) ?: "")
                                selectedPosition = 0
                                view.setSpinnerEnabled(false)
                                view.setSelectionMode(true)
                                view.setAlbums(albums)
                            } else {
                                val context = view.activity
                                albums!!.add(MediaAlbum(-101, context?.getString(R.string.picker_tab_vk_photo) ?: ""))
                                // The spinner holds the albums before the one to open is selected in it.
                                view.setAlbums(albums)
                                // Example: selectedPosition 5 with a reloaded list of 3 albums
                                // falls back to 0.
                                val currentPosition = if (selectedPosition < albums.size) selectedPosition else 0
                                // The -101 entry is not opened automatically; any other album is
                                // shown through onMediaSelected.
                                if (albums[currentPosition].id != -101) {
                                    // the spinner has its albums before one of them is selected (its listener reads them)
                                    view.setAlbums(albums)
                                    onMediaSelected(albums[currentPosition], currentPosition)
                                }
                                view.setSpinnerEnabled(true)
                                view.setSelectionMode(false)
                            }
                            view.setButtonEnabled(true)
                        }
                    })
                },
                true)

        selection.setMaxCount(maxAttachments)
        // Every change in the selection count refreshes the empty state, shows the header only
        // when the count is above zero, and updates the counter.
        selection.setCountListener(object : PickerIntents.CountListener {
            override fun onCountChanged(count: Int) {
                view.showEmptyState()
                view.setHeaderVisible(count > 0)
                view.setCounter(count)
            }
        })
        selection.setEntryListener(object : PickerIntents.EntryListener {
            override fun onEntrySelected(index: Int, entry: MediaStoreEntry) {
                // Example: with 8 attachments and a cap of 10, a selected count of 3 gives 11 and
                // the entry is rejected, while 2 gives 10 and the entry stays.
                if (attachmentCount + selection.getSelectedCount() > maxAttachments) {
                    selection.rejectEntry(entry)
                }
            }

            override fun onEntryDeselected(entry: MediaStoreEntry) {}
        })

        // A bundle flag takePhoto starts the photo capture flow straight away, as onPhotoClick
        // does.
        if (takePhoto) {
            requestCameraPermission(true)
        }
    }

    override fun showPhotos() {
        val activity = view.getActivity()
        // Uses the same handlers as the runtime permission result, so the view's scroll, loading
        // and button states match either way.
        if (activity != null && EasyPermissions.hasPermissions(activity, permissions[0])) {
            onPermissionsGranted(PermissionHelper.defaultRequestCode, permissions.toMutableList())
        } else {
            onPermissionsDenied(PermissionHelper.defaultRequestCode, permissions.toMutableList())
        }
    }

    override fun showVideos() {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results are dropped before any file is scanned.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        // A file registered for this request code goes to the media scanner; a video returns at
        // once as a video intent, while a photo falls through to the data handling below.
        if (MediaFiles.hasFile(requestCode)) {
            val video = MediaFiles.isVideo(requestCode)
            val file = MediaFiles.getFile(requestCode)
            MediaFiles.scanFile(UiThread2.appContext(), file, MediaScanListener)
            if (video) {
                val intent = PickerIntents.createVideoIntent(Uri.fromFile(file))
                view.handleIntent(intent)
                return
            }
        }

        if (data == null)
            return

        var intent: Intent? = data
        // Code 10 turns a file extra into photoDevice and yields nothing without that extra; code
        // 11 repackages the attachment as photoVk; any other code passes the data through
        // unchanged.
        when (requestCode) {
            10 -> {
                intent = if (data.hasExtra("file")) {
                    val photo = data.getStringExtra("file")
                    Intent().putExtra("photoDevice", photo)
                } else {
                    null
                }
            }
            11 -> {
                val photo = data.getParcelableExtra<PhotoAttachment>("attachment")
                intent = Intent().putExtra("photoVk", photo)
            }
        }

        if (intent == null)
            return

        view.handleIntent(intent)
    }

    override fun onIndexSelected(position: Int) {
        view.setSelectedTab(position)
    }

    override fun showAlbumPicker() {
        // With nothing selected this does nothing; otherwise the intent is built from the
        // selection before the selection is cleared.
        if (selection.getSelectedCount() == 0)
            return

        val result = selection.createIntent()
        selection.clearSelection()
        view.showEmptyState()
        view.handleIntent(result)
    }

    override fun onPhotoClick() {
        requestCameraPermission(true)
    }

    override fun onVideoClick() {
        requestCameraPermission(false)
    }

    override fun onMediaSelected(album: MediaAlbum, position: Int) {
        // The -101 entry loads no media: the columns follow the previously opened album, the view
        // hides its content after 200 ms, and selectedPosition keeps pointing at that album.
        if (album.id == -101) {
            view.setColumnCount(selectedPosition)
            view.runDelayed({ view.hideAll() }, 200)

        } else {
            val images = album.entries
            // Tells setMediaItems whether the album at index 0 is the one being shown.
            val ablumFirst = position == 0
            view.setMediaItems(images, ablumFirst)
            view.setColumnCount(position)
            selectedPosition = position
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // When storage access is denied, scrolling stays enabled, loading stops and the button is
        // disabled.
        permissionHelper?.onPermissionsDenied(requestCode, perms)
        view.setScrollEnabled(true)
        view.setLoading(false)
        view.setButtonEnabled(false)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        permissionHelper?.onPermissionsGranted(requestCode, perms)
        // Scrolling is turned off once storage access is granted.
        view.setScrollEnabled(false)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // With no helper yet, the result is ignored.
        permissionHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults) ?: return
    }

    private fun requestCameraPermission(isPhoto: Boolean) {
        val activity = view.getActivity()
        // The callback shows the title only for the photo flow and hides it for video.
        PermissionHelper.requestPermissionsWithFragment(activity, CAMERA_PERMISSIONS, R.string.newsfeed_newpost_permissions_camera, R.string.newsfeed_newpost_permissions_camera_settings, { view.setTitleVisible(isPhoto) })
    }
}
