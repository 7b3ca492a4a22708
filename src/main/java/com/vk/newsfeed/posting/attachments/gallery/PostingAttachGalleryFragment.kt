/*
 * Shows the device's media as a three-column grid with an album spinner, a counter button and a
 * camera button, and carries out what a GalleryPresenter asks through the AttachGallery.View2
 * callbacks. onCreate builds the presenter and adapters, onViewCreated wires the views, onStart
 * hands the arguments to the presenter, and onResume and onStop call its showPhotos and
 * showVideos. Most callbacks toggle one view or start an activity; view fields are nulled in
 * onDestroyView, so each callback reaches views through null-checked calls and does nothing
 * without them.
 */
package com.vk.newsfeed.posting.attachments.gallery

import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView

import com.vk.attachpicker.AttachResulter
import com.vk.attachpicker.avatar.ImageViewer
import com.vk.attachpicker.util.MediaFiles
import com.vk.attachpicker.widget.GridSpacingItemDecoration
import com.vk.attachpicker.widget.IntListener
import com.vk.attachpicker.widget.LocalImageView
import com.vk.attachpicker.widget.GalleryItemView
import com.vk.common.fragment.BaseFragment
import com.vk.core.files.FileUtils
import com.vk.core.simplescreen.ScreenDialog
import com.vk.core.util.DelayedAction
import com.vk.core.util.Screen
import com.vk.extensions.setVisible
import com.vk.mediastore.MediaAlbum
import com.vk.mediastore.MediaStoreEntry

import java.util.ArrayList

import sova.x.ImagePickerActivity
import sova.x.R
import sova.app.utils.L

class PostingAttachGalleryFragment : BaseFragment(), View.OnClickListener,
        ImageViewer.PageProvider, AttachGallery.View2 {
    private var presenter: AttachGallery.Presenter? = null
    private var albumAdapter: AlbumSpinnerAdapter? = null
    private var galleryAdapter: AttachGalleryAdapter? = null
    private var albumSpinner: Spinner? = null
    private var titleView: TextView? = null
    private var recyclerView: RecyclerView? = null
    private var progressView: View? = null
    private var noImagesView: View? = null
    private var permissionLayout: FrameLayout? = null
    private var counterView: CancelableAttachCounterView? = null
    private var itemDecoration: RecyclerView.ItemDecoration? = null
    private var layoutManager: GridLayoutManager? = null
    private var dialog: ScreenDialog? = null
    private var attachHelper: ImageViewer? = null
    /**
     * onClick drops any click for which checkAndSchedule on this action returns true, before
     * looking at which view was tapped.
     */
    private val clickThrottle = DelayedAction(1000)
    private val itemSelectedListener = SpinnerItemListener()

    /**
     * Casts the host activity on every read, so the fragment must be attached to an activity that
     * implements AttachResulter or the cast throws.
     */
    private val attachResulter: AttachResulter
        get() = activity as AttachResulter

    /**
     * The cast throws before onViewCreated or after onDestroyView, because permissionLayout is
     * null then.
     */
    override fun getContainer(): FrameLayout = permissionLayout as FrameLayout

    fun getPresenter() = presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        albumAdapter = AlbumSpinnerAdapter()
        presenter = GalleryPresenter(this)
        // The presenter is cast to both the item-click listener and IntListener, so
        // GalleryPresenter must implement both; 3 matches the grid's span count.
        galleryAdapter = AttachGalleryAdapter(
                presenter!!.picker,
                presenter as AttachGalleryAdapter.ItemClickListener,
                3,
                presenter as IntListener
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_attach_gallery, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Create header
        titleView = view?.findViewById(R.id.attach_gallery_title_text)
        albumSpinner = view?.findViewById(R.id.attach_gallery_album_spinner)
        albumSpinner?.adapter = albumAdapter
        albumSpinner?.onItemSelectedListener = itemSelectedListener
        view?.findViewById<View>(R.id.attach_gallery_take_photo)?.setOnClickListener(this)
        view?.findViewById<View>(R.id.attach_gallery_close_button)?.setOnClickListener(this)

        // Layout views
        progressView = view?.findViewById(R.id.attach_gallery_progress_view)
        noImagesView = view?.findViewById(R.id.attach_gallery_no_images_layout)
        permissionLayout = view?.findViewById(R.id.attach_gallery_permission_layout)
        counterView = view?.findViewById(R.id.attach_gallery_counter_view)
        counterView?.setOnClickListener(this)

        // Initiate recycler
        layoutManager = GridLayoutManager(activity, 3)
        // With a header, position 0 spans all three columns so it fills a full row; every other
        // cell takes one column.
        layoutManager?.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                if (position == 0 && galleryAdapter != null && galleryAdapter!!.hasHeader) {
                    return 3
                }
                return 1
            }
        }
        recyclerView = view?.findViewById(R.id.attach_gallery_recycler_view)
        recyclerView?.adapter = galleryAdapter
        recyclerView?.setHasFixedSize(true)
        recyclerView?.layoutManager = layoutManager
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the presenter receives the fragment's arguments again each time
        // the fragment is started.
        presenter?.onCreate(arguments)
    }

    override fun onResume() {
        super.onResume()
        presenter?.showPhotos()
    }

    override fun onStop() {
        presenter?.showVideos()
        super.onStop()
    }

    /**
     * Only view references are dropped; presenter, adapters, layoutManager, itemDecoration and
     * dialog are kept for the next onViewCreated.
     */
    override fun onDestroyView() {
        titleView = null
        counterView = null
        permissionLayout = null
        noImagesView = null
        progressView = null
        recyclerView = null
        attachHelper = null
        albumSpinner = null
        super.onDestroyView()
    }

    override fun onClick(v: View?) {
        if (clickThrottle.checkAndSchedule()) return
        when (v?.id ?: return) {
            R.id.attach_gallery_take_photo -> {
                presenter?.onPhotoClick() ?: return
            }
            R.id.attach_gallery_counter_view -> {
                presenter?.showAlbumPicker() ?: return
            }
            R.id.attach_gallery_close_button -> {
                activity?.finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.onActivityResult(requestCode, resultCode, data) ?: return
    }

    /**
     * Maps a gallery index to the on-screen child showing it: target = index - (firstVisible -
     * headerCount), so index 5 with first visible position 3 and one header gives child 3;
     * off-screen indices return null.
     */
    override fun getPage(index: Int): ImageViewer.PageItem? {
        val firstVisiblePosition = layoutManager?.findFirstVisibleItemPosition() ?: 0
        var targetVisiblePosition = index - (firstVisiblePosition - (galleryAdapter?.headerCount ?: 0))
        if (targetVisiblePosition < 0) {
            return null
        }
        if (targetVisiblePosition < 0 || targetVisiblePosition >= (recyclerView?.childCount ?: 0)) {
            L.e("AttachGalleryFragment",
                    "Unable to getTexture imageView for desired position, because it's not being displayed on screen.")
            return null
        }
        // The cast requires the counted child to be a GalleryItemView; image, frame and entry all
        // come from that one cell.
        val itemView = recyclerView?.getChildAt(targetVisiblePosition) as GalleryItemView? ?: return null
        val page = ImageViewer.PageItem()
        page.image = itemView
        page.frame = itemView
        page.thumbnail = recyclerView
        page.entry = itemView.storeEntry
        if (itemView.hasImageSize()) {
            page.width = itemView.imageWidth
            page.height = itemView.imageHeight
        }
        return page
    }

    /**
     * Index -1 returns before any lookup, so the old page is not hidden either.
     */
    override fun onPageChanged(index: Int, oldIndex: Int) {
        if (index == -1) return

        val page = getPage(index)
        page?.frame?.visibility = View.VISIBLE

        getPage(oldIndex)?.frame?.visibility = View.INVISIBLE
    }

    override fun setAlbums(albums: List<MediaAlbum>) {
        albumAdapter?.setItems(albums)
    }

    /**
     * The previous decoration is removed first, otherwise each call would add another and the
     * spacing would stack; the decoration gets 1 when albums exist, else 0.
     */
    override fun setMediaItems(entries: List<MediaStoreEntry>, hasAlbums: Boolean) {
        itemDecoration?.let { recyclerView?.removeItemDecoration(it) }
        itemDecoration = null
        itemDecoration = GridSpacingItemDecoration(Screen.dp(4), 3, if (hasAlbums) 1 else 0, 0, false)
        recyclerView?.addItemDecoration(itemDecoration!!)
        // hasHeader is set before setItems so the reloaded list and the span lookup agree on
        // whether position 0 is a header.
        galleryAdapter?.hasHeader = hasAlbums
        galleryAdapter?.setItems(entries)
        recyclerView?.scrollToPosition(0)
    }

    override fun showEmptyState() {
        galleryAdapter?.notifyDataSetChanged()
    }

    override fun setCounter(count: Int) {
        counterView?.count = count
    }

    /**
     * Moves the album spinner's selection; the grid keeps its three columns.
     */
    override fun setColumnCount(index: Int) {
        // The album chosen in the spinner comes back here from onMediaSelected: selecting it again would select it
        // anew, and the spinner's listener would call onMediaSelected again without end.
        if (albumSpinner?.selectedItemPosition != index) albumSpinner?.setSelection(index)
    }

    /**
     * Opens the ImageViewer on a photo: the index is shifted by the header count, so with one
     * header index 4 opens item 3; out-of-range indices, videos and an already showing dialog are
     * ignored.
     */
    override fun setSelectedTab(index: Int) {
        val targetIndex = index - (galleryAdapter?.headerCount ?: 0)
        val totalItems = (galleryAdapter?.itemCount ?: 0) - (galleryAdapter?.headerCount ?: 0)
        if (targetIndex < 0 || totalItems <= targetIndex) return

        val entry = galleryAdapter?.getItem(targetIndex)
        if (entry == null || entry.isVideo) return

        // The dialog is created once and reused; with no activity nothing opens.
        if (dialog == null) {
            dialog = ScreenDialog(activity ?: return)
        }
        if (dialog != null && dialog!!.isShowing) return

        dialog?.show()

        // This fragment, an ImageViewer.PageProvider, is passed in, and the viewer is kept in
        // attachHelper until onDestroyView.
        val viewer = ImageViewer(
                galleryAdapter?.getItems() ?: ArrayList(),
                targetIndex,
                presenter?.picker,
                this,
                false,
                false,
                false,
                0L,
                false,
                false
        ).apply {
            setFullscreen(false)
            setListener2(attachResulter)
        }
        dialog?.push(viewer)
        viewer.open()
        attachHelper = viewer
    }

    /**
     * Shows or hides the media grid.
     */
    override fun setSpinnerEnabled(enabled: Boolean) {
        recyclerView?.setVisible(enabled)
    }

    override fun setLoading(visible: Boolean) {
        progressView?.setVisible(visible)
    }

    /**
     * Shows or hides the empty-gallery layout.
     */
    override fun setSelectionMode(inSelectionMode: Boolean) {
        noImagesView?.setVisible(inSelectionMode)
    }

    /**
     * Shows or hides the permission layout, the same view getContainer returns.
     */
    override fun setScrollEnabled(flag: Boolean) {
        permissionLayout?.setVisible(flag)
    }

    override fun setHeaderVisible(visible: Boolean) {
        counterView?.setVisible(visible)
    }

    /**
     * The spinner and the plain title are exclusive: true shows the spinner and hides the title.
     */
    override fun setButtonEnabled(flag: Boolean) {
        albumSpinner?.setVisible(flag)
        titleView?.setVisible(!flag)
    }

    /**
     * True opens ImagePickerActivity with type 0; false starts the system video camera writing to
     * a new capture file, and does nothing when no camera activity resolves, the activity is gone
     * or the file has no request code.
     */
    override fun setTitleVisible(flag: Boolean) {
        if (flag) {
            val bIntent = Intent(activity, ImagePickerActivity::class.java)
            bIntent.putExtra("type", 0)
            startActivityForResult(bIntent, ATTACH_MEDIA_PHOTO_REQUEST_CODE)
        } else {
            val bIntent1 = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            if (bIntent1.resolveActivity(activity?.packageManager ?: return) != null) {
                val captureFile = MediaFiles.createCaptureFile(true)
                bIntent1.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getUri(captureFile.second))
                startActivityForResult(bIntent1, captureFile.first ?: return)
            }
        }
    }

    /**
     * Opens ImagePickerActivity with type 2; like the other launches, its result reaches the
     * presenter through onActivityResult.
     */
    override fun hideAll() {
        val intent = Intent(activity, ImagePickerActivity::class.java)
        intent.putExtra("type", 2)
        startActivityForResult(intent, ATTACH_MEDIA_GO_TO_PHOTOS_REQUEST_CODE)
    }

    /**
     * When recyclerView is null the runnable is dropped and never runs.
     */
    override fun runDelayed(runnable: () -> Unit, duration: Long) {
        recyclerView?.postDelayed(FunctionRunnable(runnable), duration)
    }

    override fun handleIntent(intent: Intent?) {
        attachResulter.onResult(intent)
    }

    private inner class SpinnerItemListener : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            // The non-null cast throws if the adapter returns null or a non-MediaAlbum; the
            // presenter may answer through setColumnCount.
            presenter?.onMediaSelected(albumAdapter?.getItem(position) as MediaAlbum, position)
        }

        override fun onNothingSelected(parent: AdapterView<*>) {}
    }

    companion object {
        /**
         * Request codes for the two ImagePickerActivity launches; video capture uses the code
         * MediaFiles returns instead.
         */
        private const val ATTACH_MEDIA_PHOTO_REQUEST_CODE = 10
        private const val ATTACH_MEDIA_GO_TO_PHOTOS_REQUEST_CODE = 11
    }

}
