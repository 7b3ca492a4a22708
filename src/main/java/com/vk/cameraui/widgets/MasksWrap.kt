/*
 * Hosts the camera's mask picker: it loads a mask catalog into a MaskSelector adapter shown in a
 * MasksView, handles mask taps, and downloads the chosen mask behind a progress overlay before
 * passing the resulting file name to the Camera1View. setUpPagination must be called first to bind
 * the adapter and paginator, and loadMask can select a mask by id even when it is not in the list.
 * Taps branch into a dialog for disabled masks, a location check for geo-restricted masks not yet
 * unlocked, or a straight download. Several Disposable fields track in-flight work:
 * cancelPendingRequests disposes four of them and hides the overlays, resetSelection removes an
 * applied mask from the camera, and release disposes all of them and drops outside references.
 * Each catalog result passes through filterCatalog, which can repeat one mask at the top in its
 * own section.
 */
package com.vk.cameraui.widgets

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.location.Location
import android.os.SystemClock
import android.support.v7.app.AlertDialog
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView

import com.vk.api.base.ApiRequest
import com.vk.camera.camera1.Camera1View
import com.vk.cameraui.utils.CameraAnalytics
import com.vk.cameraui.utils.ViewStateAnimator
import com.vk.core.util.Throttle
import com.vk.core.util.ToastUtils
import com.vk.dto.masks.Mask
import com.vk.dto.masks.MaskCatalogItem
import com.vk.dto.masks.MaskSection
import com.vk.imageloader.view.VKCircleImageView
import com.vk.lists.Paginator
import com.vk.location.LocationHelper
import com.vk.masks.MaskStatistics
import com.vk.masks.MasksController
import com.vk.profile.ui.ProfileFragment
import com.vk.stories.StoriesController
import com.vk.stories.masks.MaskSelector
import com.vk.stories.masks.MasksView
import com.vk.stories.util.StoryUtils

import io.reactivex.disposables.Disposable
import io.reactivex.Observable

import sova.x.R
import sova.x.api.masks.MaskByIdRequest
import sova.x.api.masks.MaskCountRequest
import sova.x.fragments.MaskInfoFragment
import sova.x.live.MasksProvider
import sova.x.ui.CircularProgressView

/**
 * Implements MaskSelector.Listener, so the adapter reports taps through onMaskClick and list
 * changes through onMaskListChanged; the JvmOverloads constructor lets the view be inflated from
 * XML.
 */
class MasksWrap @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : FrameLayout(context, attrs, defStyle), MaskSelector.Listener {

    /**
     * Receives the badge text, the badge visibility and the masks hint; every use is null-safe, so
     * leaving it null just skips those updates.
     */
    var masksProvider: MasksProvider? = null

    /**
     * When neither null nor empty, filterCatalog copies the first non-hidden catalog mask with
     * this id to the top of the list.
     */
    var prependMaskId: String? = null

    /**
     * Checked on every tap of the author strip together with authorClickThrottle; false keeps the
     * profile from opening.
     */
    var authorClickEnabled = true

    /**
     * Receives setMask calls; when null, a finished download is not applied and isMaskApplied
     * stays false.
     */
    var camera1View: Camera1View? = null

    var cameraAnalytics: CameraAnalytics? = null

    /**
     * Set just before a download starts, and cleared in resetSelection only when a mask had been
     * applied; that method sends it to cameraAnalytics, using an empty string when it is null.
     */
    var currentMaskId: String? = null

    /**
     * Consulted through isThrottled() before the author's profile is opened.
     */
    private var authorClickThrottle = Throttle(1000L)

    private val masksController = MasksController.getInstance()
    /**
     * Holds the catalog items and the selected mask; the selectedMask property of this view reads
     * and writes the adapter's selectedMask directly.
     */
    private val adapter = MaskSelector(this)
    /**
     * Forwards every kind of adapter change to masksView.onItemsChanged, so the view hears about
     * DiffUtil dispatches as well as notifyDataSetChanged calls; it is registered in
     * setUpPagination.
     */
    private val adapterObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            this@MasksWrap.masksView.onItemsChanged()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            this@MasksWrap.masksView.onItemsChanged()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
            this@MasksWrap.masksView.onItemsChanged()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            this@MasksWrap.masksView.onItemsChanged()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            this@MasksWrap.masksView.onItemsChanged()
        }

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
            this@MasksWrap.masksView.onItemsChanged()
        }
    }

    private val viewAnimator = ViewStateAnimator()
    /**
     * Fully transparent target used whenever the overlays, the author strip or the action text are
     * hidden; shownState below is its opaque counterpart.
     */
    private val hiddenState = ViewStateAnimator.State().apply {
        setAlpha(0f)
        setVisibility(8)
    }
    private val shownState = ViewStateAnimator.State().apply {
        setAlpha(1f)
        setVisibility(0)
    }
    private val statistics = MaskStatistics.getInstance()

    private var progressLayout: FrameLayout
    private var authorView: FrameLayout
    private var authorImage: VKCircleImageView
    private var authorName: TextView
    private var actionText: TextView
    private var progressCircular: CircularProgressView

    /**
     * The paginated list inside this view; both the adapter and the paginator bind to its
     * pagindatedView.
     */
    var masksView: MasksView

    /**
     * Setting null clears the adapter's selection only; callers pair it with resetSelection to
     * also clear the camera.
     */
    var selectedMask: Mask?
        get() = this.adapter.selectedMask
        set(mask) {
            this.adapter.selectedMask = mask
        }

    // set once a downloaded mask has been handed to the camera
    private var isMaskApplied = false

    /**
     * Holds either loadMask's by-id request or the mask download; a non-null value on entering
     * downloadAndApplyMask is treated as a running download and logged as canceled.
     */
    private var loadDisposable: Disposable? = null
    /**
     * Holds the new-mask count request started by loadMaskCounter.
     */
    private var counterDisposable: Disposable? = null
    /**
     * Holds the update stream for the applied mask; subscribeToMask disposes it before replacing
     * it.
     */
    private var updatesDisposable: Disposable? = null
    /**
     * Holds the location lookup for a geo-restricted mask.
     */
    private var locationDisposable: Disposable? = null
    /**
     * Holds the request that marks a new mask as viewed.
     */
    private var viewedDisposable: Disposable? = null
    private var auxDisposable: Disposable? = null
    private var extraDisposable: Disposable? = null
    /**
     * Null until setUpPagination runs, so cancelPagination does nothing before then.
     */
    private var paginator: Paginator? = null

    init {
        // Inflated with attachToRoot true, so the child views below are found with findViewById on
        // this view.
        LayoutInflater.from(getContext()).inflate(R.layout.masks_wrap_view, this, true)

        authorView = findViewById(R.id.masks_wrap_author)
        authorImage = findViewById(R.id.masks_wrap_author_image)
        authorName = findViewById(R.id.masks_wrap_author_name)
        actionText = findViewById(R.id.masks_wrap_action_text)
        progressLayout = findViewById(R.id.masks_wrap_progress)
        progressCircular = findViewById(R.id.masks_wrap_progress_circular)
        masksView = findViewById(R.id.masks_wrap_masks_view)

        // Tapping the progress overlay aborts a download; the mask is read before selectedMask is
        // cleared so the cancel statistic names the right mask.
        progressLayout.setOnClickListener {
            val canceledMask = adapter.selectedMask
            selectedMask = null
            resetSelection()
            cancelPendingRequests()
            statistics.logDownloadCanceled(canceledMask)
        }
    }

    /**
     * The observer is registered before the adapter is set on the list, then a Paginator is built
     * with reload-on-bind turned off and bound to the list, and finally the new-mask counter is
     * requested.
     */
    fun setUpPagination() {
        adapter.registerAdapterDataObserver(adapterObserver)
        this.masksView.pagindatedView.setAdapter(adapter)
        paginator = Paginator.builder(object : Paginator.PaginationCallbacks<ArrayList<MaskCatalogItem>> {
            override fun loadFirstPage(paginator: Paginator, refresh: Boolean): Observable<ArrayList<MaskCatalogItem>> {
                return masksController.getCatalog(refresh)
            }

            // Ignores nextFrom and requests the catalog again with refresh set to false.
            override fun loadNext(nextFrom: String?, paginator: Paginator): Observable<ArrayList<MaskCatalogItem>> {
                return masksController.getCatalog(false)
            }

            @SuppressLint("CheckResult")
            override fun onNewData(observable: Observable<ArrayList<MaskCatalogItem>>, refresh: Boolean,
                                   paginator: Paginator) {

                // Each result replaces the whole list: the filtered catalog is diffed against the
                // current items, copied into the adapter, and the diff is dispatched so the
                // observer and masksView see fine-grained changes.
                observable.subscribe({
                    val catalog = filterCatalog(it)
                    // Read before the list is replaced, so it tells whether the adapter was empty
                    // before this result.
                    val firstLoad = adapter.size() == 0
                    // Cleared on every result, so the paginator is left with no next position to
                    // follow.
                    paginator.setNextFrom(null as String?)
                    val oldItems = adapter.items

                    // The diff is computed before the adapter's list is cleared and refilled
                    // below, so comparisons still see the old items.
                    val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                        override fun getOldListSize() = oldItems.size
                        override fun getNewListSize() = catalog.size
                        // Both checks compare whole items with equals, so an item whose contents
                        // changed counts as a removal plus an insertion rather than a change.
                        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldItems[oldItemPosition] == catalog[newItemPosition]
                        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldItems[oldItemPosition] == catalog[newItemPosition]
                    })

                    adapter.items.clear()
                    adapter.items.addAll(catalog)

                    result.dispatchUpdatesTo(adapter)

                    onMaskListChanged()

                    // The hint appears only on a refreshing load into an empty adapter; the
                    // 'story_masks' flag that shouldShowHint reads is set before the hint is
                    // shown.
                    if (firstLoad && refresh && shouldShowHint()) {
                        MasksWrap.markStoryMasksShown()
                        masksProvider?.showMasksHint()
                    }
                }, {
                    ToastUtils.show(R.string.error)
                })
            }
        }).setReloadOnBind(false).buildAndBind(masksView.pagindatedView)

        loadMaskCounter()
    }

    /**
     * Does nothing when masks are disabled; otherwise it reloads the catalog, clears the
     * selection, any applied camera mask and pending work, then requests the mask by id, stores it
     * with putMask and runs it through onMaskClick as if it were tapped in the linked section.
     */
    fun loadMask(maskId: String?) {
        if (!isMasksEnabled()) return

        cancelPagination()
        selectedMask = null
        resetSelection()
        cancelPendingRequests()

        loadDisposable = ApiRequest.toObservable(MaskByIdRequest(maskId))
                .c { it.items[0] }
                .a({
                    masksController.putMask(it)
                    adapter.notifyDataSetChanged()
                    onMaskClick(MaskSection.getLinkedSectionId(), it)
                }) {
                    // Passes null because no Mask object exists yet for the failed request.
                    onMaskLoadError(null)
                }
    }

    /**
     * Pending work is canceled first; tapping the selected mask again deselects it and removes it
     * from the camera. Otherwise the mask becomes selected and the old camera mask is removed
     * before the disabled, geo-restricted or plain branch runs.
     */
    override fun onMaskClick(place: Int, mask: Mask) {
        cancelPendingRequests()

        if (mask == selectedMask || mask == adapter.selectedMask) {
            selectedMask = null
            statistics.logMaskReset()
            resetSelection()
            return
        }

        // New masks are marked viewed; once that reports back, the counter is requested again and
        // the catalog is reloaded.
        if (mask.isNew()) {
            viewedDisposable = masksController.markViewed(mask).e {
                this.loadMaskCounter()
                this.cancelPagination()
            }
        }
        selectedMask = mask
        resetSelection()
        // Disabled masks stay selected but are never downloaded; disableReason must be non-null
        // here, as !! throws otherwise. With a url the dialog offers more info and cancel buttons,
        // otherwise a single OK button.
        if (mask.isDisabled()) {
            val builder = AlertDialog.Builder(getContext())
            val description = mask.disableReason!!

            if (description.hasTitle())
                builder.setTitle(mask.disableReason!!.title)

            builder.setMessage(mask.disableReason!!.message)

            if (mask.disableReason!!.hasUrl()) {
                val url = mask.disableReason!!.url
                builder.setPositiveButton(getContext()
                        .getString(R.string.masks_more_info)
                        .toUpperCase()) { _, _ ->
                    MaskInfoFragment.Builder(url).open(getContext())
                }

                builder.setNegativeButton(getContext()
                        .getString(R.string.cancel)
                        .toUpperCase()) { dialog, _ ->
                    dialog.dismiss()
                }
            } else {
                builder.setPositiveButton(getContext()
                        .getString(R.string.ok)
                        .toUpperCase()) { _, _ -> }
            }
            builder.show()
        } else {
            // A geo-restricted mask is downloaded only after the current location falls inside
            // mask.geo; once unlocked, later taps take the plain branch. Without location access,
            // requestLocation is called and the mask stays selected but not downloaded.
            if (mask.isGeoRestricted() && !masksController.isGeoUnlocked(mask)) {
                if (LocationHelper.isLocationAvailable(getContext())) {
                    // The progress dialog is indeterminate and cancelable, and the lambda that
                    // follows tests whether it is still showing.
                    val dialog = ProgressDialog.show(
                            getContext(),
                            getContext().getString(R.string.mask_need_geo_location_info_title),
                            null,
                            true,
                            true)

                    locationDisposable = LocationHelper.getLocation(getContext())
                            .a { dialog?.isShowing == true }
                            .a({
                                val location = it
                                val geo = mask.geo

                                // A null location or a missing geo area takes the same path as
                                // being outside the area.
                                if (location != null && geo != null && geo.contains(location)) {
                                    masksController.unlockGeoMask(mask)
                                    // Also unlocks every other catalog mask whose area contains
                                    // this location.
                                    checkGeoMasks(location)
                                    currentMaskId = mask.id
                                    cameraAnalytics?.onMaskSelected(mask.id)
                                    downloadAndApplyMask(place, mask)
                                } else {
                                    AlertDialog.Builder(getContext())
                                            .setMessage(R.string.mask_wrong_location)
                                            .setPositiveButton(getContext()
                                                    .getString(R.string.ok)
                                                    .toUpperCase(), null)
                                            .show()
                                }
                                // The dialog is dismissed after either outcome, including the
                                // error path below.
                                dialog?.dismiss()
                            }, {
                                ToastUtils.show(R.string.error)
                                dialog?.dismiss()
                            })
                } else {
                    LocationHelper.requestLocation(getContext())
                }
            } else {
                currentMaskId = mask.id
                cameraAnalytics?.onMaskSelected(mask.id)
                downloadAndApplyMask(place, mask)
            }
        }
    }

    /**
     * A running download is disposed and logged as canceled before the new one starts. The overlay
     * and author strip appear only when isDownloadNeeded is true; progress events drive the ring,
     * and completion applies the file to the camera.
     */
    private fun downloadAndApplyMask(place: Int, mask: Mask) {
        if (loadDisposable != null) {
            statistics.logDownloadCanceled(adapter.selectedMask)
            loadDisposable?.dispose()
            loadDisposable = null
        }

        // Resets the ring without animation before the first progress event, so an earlier
        // download's value does not carry over.
        progressCircular.setProgressNoAnim(0.01f)
        val needsDownload = masksController.isDownloadNeeded(mask)
        if (needsDownload) {
            viewAnimator.animate(progressLayout, shownState, true)

            if (mask.hasAuthor()) {
                authorImage.load(mask.authorPhoto)
                authorName.text = getContext().getString(R.string.masks_author, mask.authorName)
                // Opens the author's profile marked as coming from the camera, unless the throttle
                // is active or authorClickEnabled is false.
                authorView.setOnClickListener {
                    if (!authorClickThrottle.isThrottled() && authorClickEnabled)
                        ProfileFragment.ProfileFragmentBuilder(mask.authorId)
                                .setFromCamera(true)
                                .createIntent(getContext())
                                .let {
                                    getContext().startActivity(it)
                                }
                }

                viewAnimator.animate(authorView, shownState, true)
            } else {
                authorImage.clear()
                authorName.text = ""
                authorView.setOnClickListener(null)
                // With no author, the image, name and click listener are cleared so a previous
                // mask's author is not shown or clickable.
                viewAnimator.animate(authorView, hiddenState, true)
            }
        }

        // elapsedRealtime is monotonic, so the measured download time is not affected by
        // wall-clock changes.
        val startTime = SystemClock.elapsedRealtime()

        loadDisposable = masksController.download(mask).a({ event ->
            if (!event.isCompleted()) {
                progressCircular.setProgress(event.progress)
            } else {
                loadDisposable = null
                statistics.logDownloaded(mask)
                // When no download was needed, the applied mask is watched for a newer version;
                // after a real download, the catalog is reloaded instead.
                if (!needsDownload) {
                    subscribeToMask(mask)
                } else {
                    cancelPagination()
                }
                val endTime = SystemClock.elapsedRealtime()

                adapter.notifyDataSetChanged()
                // Hides the progress overlay with animation once the download has finished.
                setProgressVisible(true)

                // the author stays on screen until five seconds after the download started
                var authorDelay = 0L
                if (needsDownload) {
                    // Example: a download taking 1200 ms gives 5000 - 1200 = 3800 ms; one taking
                    // 6000 ms gives 0. When nothing was downloaded, authorDelay stays 0 and the
                    // author strip is not touched.
                    authorDelay = endTime - startTime
                    if (authorDelay < 5000) {
                        authorDelay = 5000 - authorDelay
                    } else authorDelay = 0
                    hideAuthorWithDelay(authorDelay)
                }

                if (mask.hasActionText()) {
                    // The action text fades in at once and is hidden after authorDelay + 600 ms,
                    // for example 4400 ms after the 1200 ms download above, or 600 ms for a mask
                    // that needed no download.
                    val actionDelay = authorDelay + 600
                    showActionText(mask, actionDelay)
                }

                // The field is copied to a local so the null check still holds for the calls
                // below; only the file's name, not its full path, is passed to setMask.
                val camera = camera1View
                if (camera != null) {
                    statistics.logMaskApplied(place, mask.id)
                    camera.setMask(event.resultFile.name)
                    isMaskApplied = true
                }
                loadDisposable = null
            }
        }, { onMaskLoadError(mask) })
    }

    /**
     * Keeps one update stream at a time. When the stream reports a version greater than the
     * applied mask's, the catalog is reloaded. A null stream leaves any earlier subscription
     * running.
     */
    private fun subscribeToMask(mask: Mask) {
        val maskUpdates = masksController.observeMask(mask)

        if (maskUpdates != null) {
            updatesDisposable?.dispose()
            updatesDisposable = maskUpdates.e {
                val eventMask = it

                if (eventMask.version > mask.version) {
                    cancelPagination()
                }
            }
        }
    }

    /**
     * Shows the badge with the formatted count when it is positive; a count of zero or less, or a
     * failed request, hides the badge.
     */
    private fun loadMaskCounter() {
        counterDisposable = ApiRequest.toObservable(MaskCountRequest())
                .a({
                    if (it > 0) {
                        masksProvider?.setMasksBadge(StoryUtils.formatCount(it))
                        masksProvider?.setMasksBadgeVisible(true)
                    } else masksProvider?.setMasksBadgeVisible(false)
                }, { masksProvider?.setMasksBadgeVisible(false) })
    }

    /**
     * Leaves the counter, update and viewed work running and does not change the selection; the
     * action text, progress overlay and author strip are hidden without animation.
     */
    fun cancelPendingRequests() {
        loadDisposable?.dispose()
        loadDisposable = null
        locationDisposable?.dispose()
        locationDisposable = null
        auxDisposable?.dispose()
        auxDisposable = null
        extraDisposable?.dispose()
        extraDisposable = null
        viewAnimator.animate(actionText, hiddenState, false)
        setProgressVisible(false)
        viewAnimator.animate(authorView, hiddenState, false)
    }

    /**
     * The camera is cleared only when isMaskApplied is set, so with nothing applied this only
     * disposes the current download.
     */
    fun resetSelection() {
        loadDisposable?.dispose()
        if (isMaskApplied) {
            cameraAnalytics?.onMaskRemoved(this.currentMaskId ?: "")
            camera1View?.setMask(null)
            isMaskApplied = false
            currentMaskId = null
        }
    }

    // hides the progress overlay; the flag only controls the animation
    private fun setProgressVisible(animated: Boolean) {
        this.viewAnimator.animate(progressLayout, hiddenState, animated)
    }

    /**
     * False when masks are disabled or the 'story_masks' flag set by markStoryMasksShown is
     * already on.
     */
    fun shouldShowHint(): Boolean {
        return isMasksEnabled() && !StoriesController.isShown("story_masks")
    }

    /**
     * Reloads the catalog through the paginator; does nothing before setUpPagination.
     */
    private fun cancelPagination() {
        paginator?.reload()
    }

    override fun onMaskListChanged() {
    }

    /**
     * Releases the controller only when masks are enabled, disposes all seven Disposable fields,
     * and drops the provider, the prepend id and the camera so later calls skip them.
     */
    fun release() {
        if (isMasksEnabled()) {
            masksController.release()
        }

        loadDisposable?.dispose()
        counterDisposable?.dispose()
        updatesDisposable?.dispose()
        locationDisposable?.dispose()
        viewedDisposable?.dispose()
        auxDisposable?.dispose()
        extraDisposable?.dispose()

        masksProvider = null
        prependMaskId = null
        camera1View = null
    }

    fun isMasksEnabled(): Boolean = MasksController.isEnabled()

    /**
     * mask.geo must be non-null for any restricted, still-locked mask, as !! throws otherwise.
     */
    private fun checkGeoMasks(location: Location) {
        for (item in adapter.items) {
            val mask = item.mask

            if (mask.isGeoRestricted() && !masksController.isGeoUnlocked(mask)) {

                val geo = mask.geo!!

                if (geo.contains(location)) masksController.unlockGeoMask(mask)
            }
        }
    }

    /**
     * Used by both loadMask and downloadAndApplyMask; mask is null when the by-id request failed.
     * It clears pending work and any applied camera mask, refreshes the list, then shows a toast.
     */
    private fun onMaskLoadError(mask: Mask?) {
        statistics.logLoadError(mask)
        cancelPendingRequests()
        adapter.notifyDataSetChanged()
        resetSelection()
        ToastUtils.show(R.string.masks_mask_error)
    }

    /**
     * Uses the animated hide with a start delay, so a delay of 0 hides the author strip at once.
     */
    private fun hideAuthorWithDelay(delay: Long) {
        viewAnimator.animate(authorView, hiddenState, true, delay)
    }

    /**
     * Queues the hide right after the show; the delay decides how long the text stays visible.
     */
    private fun showActionText(mask: Mask, delay: Long) {
        actionText.text = mask.actionText
        viewAnimator.animate(actionText, shownState, true)
        viewAnimator.animate(actionText, hiddenState, true, delay)
    }

    companion object {
        @JvmStatic
        fun markStoryMasksShown() {
            StoriesController.setShown("story_masks", true)
        }
    }

    /**
     * Works on a copy, so the list passed in is never changed. With prependMaskId set and a
     * visible mask of that id at position 5, a copy of it is inserted at index 0 under a prepended
     * section, so it appears twice; a hidden match or no match returns the copy unchanged.
     */
    private fun filterCatalog(_catalog: ArrayList<MaskCatalogItem>): ArrayList<MaskCatalogItem> {
        val catalog = ArrayList(_catalog)

        if (prependMaskId.isNullOrEmpty()) {
            return catalog
        }

        val singleMask = catalog.firstOrNull {
            val box = it
            (box.mask.id == prependMaskId && !box.mask.isHidden())
        }?.mask?.copy()

        singleMask?.let {
            catalog.add(0, MaskCatalogItem(
                    it,
                    MaskSection(MaskSection.getPrependedSectionId(), null, null, false, 1)))
        }
        return catalog
    }
}
