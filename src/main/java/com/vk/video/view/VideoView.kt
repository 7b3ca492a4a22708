/*
 * A video player view that draws the video texture with a cover, scrim, seek bar, play button, end
 * screen, error view and fast-seek feedback on top, and keeps them in step with a player reached
 * through VideoPlayer2.Callback2. The player pushes events in (started, paused, completed,
 * loading, progress, video changed), and the view answers by switching overlays, labels and
 * keep-screen-on. Touch goes through a gesture detector: single taps toggle the controls, side
 * double taps skip through the callback and move the seek bar 10 s, and seek-bar drags seek on
 * release. Controls fade over 300 ms and hide themselves 3.5 s after scheduleHideUi, and the
 * spinner appears only when loading lasts over a second. Sheets opened over the video pause it
 * through a nested loading count and resume it when the last one closes, unless it was paused
 * before. Nothing plays until setCallback is called and the view is active.
 */
package com.vk.video.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.PointF
import android.graphics.Rect
import android.os.Build
import android.os.PowerManager
import android.support.v4.view.GestureDetectorCompat
import android.support.v7.widget.Toolbar
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar
import com.facebook.drawee.drawable.ScalingUtils
import com.vk.extensions.findViewByIdNoClick
import com.vk.imageloader.view.VKImageView
import com.vk.media.player.video.VideoTextureView
import com.vk.video.VideoPostController
import com.vk.video.menu.sheet.SheetListener
import me.brasavel.appkit.utils.Views
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import sova.x.R
import sova.x.ViewUtils
import sova.api.VideoFile
import com.vk.dto.newsfeed.entries.ShitAttachment
import sova.x.attachments.VideoAttachment
import sova.app.cache.TimeFormatter
import sova.dialog.AnimatedSwipeDialog
import sova.media.VideoPlayer2
import sova.x.ui.movie.PlayButton
import sova.ui.widget.VideoErrorView
import sova.ui.widget.VideoPlayerAdsPanel
import sova.app.utils.ActivityUtils
import sova.app.utils.ScreenOrientationController

/**
 * Implements the seek bar, sheet, video-post, fast-seek and VideoPlayer2 listeners itself, so it
 * both shows the player and receives its events.
 */
class VideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr), SeekBar.OnSeekBarChangeListener, SheetListener,
        VideoPostController.VideoListener, VideoFastSeekView.HideListener, VideoPlayer2 {

    // layouts
    val videoView: VideoTextureView
    val endView: VideoEndView
    val playButton: PlayButton
    val videoCover: VKImageView
    val seekView: VideoSeekView
    val progressView: MaterialProgressBar
    val errorView: VideoErrorView
    val scrimView: View
    val overlayView: View
    /**
     * Shows tap, button and drag seek feedback; when it hides, it calls back into onHide.
     */
    val fastSickView: VideoFastSeekView

    // system
    private val powerManager: PowerManager
    /**
     * Fed every touch by onTouchEvent; its listener decides taps, double taps and repeated
     * side-tap seeks.
     */
    private val gestureDetector: GestureDetectorCompat

    // views
    var videoFileController: VideoPostController? = null
    /**
     * Only one bottom bar shows: when bottomAds is set, bottomPanel is removed and the ads panel
     * shown, and onLayout also places the seek bar against bottomAds first.
     */
    var bottomPanel: VideoBottomPanelView? = null
    var bottomAds: VideoPlayerAdsPanel? = null
    var viewCallback: ViewCallback? = null

    /**
     * A non-null value marks a video with an attachment: double-tap seeking is off, the add button
     * and bottom panel are hidden, and hiding the controls does not unlock the seek bar.
     */
    var shit: ShitAttachment? = null
    var toolBar: Toolbar? = null

    /**
     * True when the video must stay paused once every open sheet has closed; set by
     * onLoadingStarted or by pausePlayback during a load, and cleared when the count reaches zero.
     */
    var pausedBeforeMenu: Boolean = false
    /**
     * Current orientation, set by updateOrientation; it selects the seek bar placement, toolbar
     * title, seek bar binding and resize-button visibility.
     */
    var landscape: Boolean = false
    /**
     * While true, updateSeekViewVisibility leaves the seek view's alpha and visibility untouched.
     */
    var swipingNow: Boolean = false
    /**
     * Starts true; resumePlayback sets it and onPause clears it.
     */
    private var active: Boolean = true

    /**
     * Scales that make the video fit inside or fill this view; both start at 1 and are recomputed
     * by updateScale.
     */
    private var fitScale = 1f
    private var fillScale = 1f
    /**
     * Last whole second shown in the time labels, -1 before any progress; shared by onProgress,
     * user drags and the seek_backward check.
     */
    private var lastSeekSecond: Int = -1
    private var uiVisible: Boolean = true
    private val locationOnScreen = IntArray(2)
    /**
     * Second at which the current drag began, so the fast-seek view can show how far the drag has
     * moved.
     */
    private var seekStartSeconds: Int = 0
    /**
     * Number of sheets still loading: onLoadingStarted adds one, onLoadingFinished removes one and
     * acts at zero, and startPlayback resets it.
     */
    private var loadingCount: Int = 0
    /**
     * Whether the last animateUi call was animated; a hidden seek bar is kept gone only after an
     * animated hide.
     */
    private var uiHiddenByAnim: Boolean = false
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch, so player progress does not move
     * the thumb the user is dragging.
     */
    private var seekTracking: Boolean = false
    private var useVideoCover: Boolean = false
    /**
     * False scales the video to fit inside the view (fitScale); true scales it up to cover the
     * view (fillScale).
     */
    private var fillMode: Boolean = false
    private var insetsRect: Rect? = null
    private var playerCallback: VideoPlayer2.Callback2? = null
    private var orientationListener: ScreenOrientationController? = null
    /**
     * Running fill-mode scale animation from toggleFillMode, cancelled when the mode flips again.
     */
    private var showAnimator: AnimatorSet? = null
    /**
     * Running show or hide fade from animateUi; the next call cancels it.
     */
    private var hideAnimator: AnimatorSet? = null
    /**
     * Pending task that reveals the spinner after one second of loading; null while none is
     * queued.
     */
    private var hideProgressRunnable: Runnable? = null
    /**
     * Pending auto-hide of the controls; each scheduleHideUi replaces it and cancelHideUi removes
     * it.
     */
    private var hideUiRunnable: Runnable? = null

    private var videoFile: VideoFile? = null

    /**
     * One listener serves every button and tells them apart by view tag.
     */
    private val clickListener = ButtonClickListener()

    /**
     * Reported through getSessionId and changed only by setSessionId.
     */
    private var sessionId: Int = 0

    override fun getSessionId(): Int = sessionId

    fun setSessionId(id: Int) {
        sessionId = id
    }

    /**
     * The layout is inflated and its children found first, because the wiring below, onMeasure and
     * onLayout all use them.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.video_view, this, true)
        videoView = findViewByIdNoClick(R.id.video_view)
        endView = findViewByIdNoClick(R.id.video_end_view)
        playButton = findViewByIdNoClick(R.id.play_button)
        videoCover = findViewByIdNoClick(R.id.video_cover)
        seekView = findViewByIdNoClick(R.id.video_seek_view)
        progressView = findViewByIdNoClick(R.id.progress_view)
        errorView = findViewByIdNoClick(R.id.video_error_view)
        scrimView = findViewByIdNoClick(R.id.video_scrim_view)
        overlayView = findViewByIdNoClick(R.id.video_overlay_view)
        fastSickView = findViewByIdNoClick(R.id.video_fast_seek_view)

        // Fast-seek hides go to onHide, seek bar changes to this view's SeekBar callbacks, and
        // every button click to clickListener.
        fastSickView.callback = this
        seekView.setSeekBarChangeListener(this)
        seekView.setButtonsClickListener(clickListener)
        endView.setButtonsOnClickListener(clickListener)
        errorView.setButtonOnClickListener(clickListener)
        playButton.setOnClickListener(clickListener)
        // This tag is what the play branch of ButtonClickListener matches.
        playButton.tag = "play"

        val resources = context.resources
        val configuration = resources.configuration
        // Takes the starting orientation from the current configuration; fillMode is still false
        // here, so updateOrientation starts no animation.
        landscape = updateOrientation(configuration)
        powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

        // The scales depend on this view's size, so they are recomputed after any layout that
        // moves or resizes it; unchanged bounds skip the work.
        addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (bottom != oldBottom || right != oldRight || top != oldTop || left != oldLeft) {
                updateScale()
            }
        }
        // Single taps toggle the controls, double taps seek by side, and while the tap feedback is
        // up each further press on a side seeks again.
        val listener = object : GestureDetector.SimpleOnGestureListener() {
            // Set after a double tap so that the next onDown skips the side-tap seek once; that
            // onDown clears it.
            private var skipTap = false

            // Consumes the press and seeks again only when playback is not paused and the tap
            // feedback is still up; with no callback the condition is false.
            override fun onDown(e: MotionEvent): Boolean {
                if (!skipTap && playerCallback?.isPaused?.not() ?: false && fastSickView.isTapShowing()) {
                    handleSideTap(e)
                    return true
                } else {
                    skipTap = false
                    return false
                }
            }

            // Ignored while the tap feedback shows, so quick taps during a run of side seeks do
            // not toggle the controls.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (!fastSickView.isTapShowing()) {
                    return onSingleTap()
                }
                return false
            }

            // Only videos without an attachment that are not live handle double taps; otherwise
            // the double tap is not consumed.
            override fun onDoubleTap(e: MotionEvent): Boolean {
                if (!hasAttachment() && !(videoFile?.isLive() ?: false)) {
                    // Elvis binds tighter than &&. With no callback, or with isPlaying and
                    // isBuffering both false, the double tap is used up without seeking.
                    if (playerCallback?.isPlaying?.not() ?: true && playerCallback?.isLoading?.not() ?: true) {
                        skipTap = true
                        return true
                    }
                    // After a side seek the controls are hidden without animation when the tap
                    // feedback is not up, so the scrim and seek bar keep full alpha, and the seek
                    // bar is locked for the current orientation.
                    if (handleSideTap(e)) {
                        if (!fastSickView.isTapShowing()) {
                            animateUi(false, false)
                        }
                        seekView.setSeekBarLocked(true, landscape)
                    }
                    skipTap = true
                    return true
                }
                return false
            }

            // Seeks by a step when the tap lands in the left or right third of the view.
            private fun handleSideTap(event: MotionEvent): Boolean {
                // Refuses videos shorter than one second and a player already at its end; with no
                // player these checks are skipped.
                val player = playerCallback?.getPlayer()
                if (player != null && (player.getDuration() < 1000 || player.getDuration() == player.getCurrentPosition())) {
                    return false
                }
                // Example with width 900: x up to 300 seeks back, x from 600 seeks forward, and a
                // tap in between returns false.
                val left = event.x <= width / 3f
                val right = event.x >= width / 3f * 2f
                if (left || right) {
                    // A side tap counts as handled even without a callback, though nothing seeks
                    // then.
                    val callback = playerCallback
                    if (callback != null) {
                        callback.skip(right)
                        fastSickView.showTap(right, PointF(event.x, event.y))
                        // The seek bar moves by the step at once, before the player reports new
                        // progress.
                        seekByStep(left.not())
                        markFastSeekTooltip()
                    }
                    return true
                }
                return false
            }

        }
        gestureDetector = GestureDetectorCompat(context, listener)
        gestureDetector.setOnDoubleTapListener(listener)
    }

    /**
     * Returns true for every event, so this view keeps receiving the whole gesture; the detector's
     * own result is not used.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(motionEvent: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(motionEvent)
        return true
    }

    /**
     * The texture view is measured first with the parent's specs; its measured size then fixes the
     * cover, overlay and scrim exactly and bounds the centred widgets.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        videoView.measure(widthMeasureSpec, heightMeasureSpec)
        val measuredWidth = videoView.measuredWidth
        val measuredHeight = videoView.measuredHeight
        val widthSpec = MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY)
        val heightSpec = MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY)
        videoCover.measure(widthSpec, heightSpec)
        overlayView.measure(widthSpec, heightSpec)
        scrimView.measure(widthSpec, heightSpec)

        val params = seekView.layoutParams as MarginLayoutParams
        // The seek bar gets the available width minus its start and end margins, e.g. 1080 - 16 -
        // 16 = 1048, and a height of VideoSeekView.rowHeight.
        val width = MeasureSpec.getSize(widthMeasureSpec) - params.marginStart - params.marginEnd
        val seekWidthSpec = MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
        seekView.measure(seekWidthSpec, MeasureSpec.makeMeasureSpec(VideoSeekView.rowHeight, View.MeasureSpec.EXACTLY))

        errorView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.UNSPECIFIED))
        progressView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.UNSPECIFIED))
        playButton.measure(MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.UNSPECIFIED))
        endView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.UNSPECIFIED))
        // In landscape the view and fast-seek layer follow the parent's height spec; in portrait
        // they take the video's measured height exactly.
        fastSickView.measure(widthMeasureSpec, if (landscape) heightMeasureSpec else heightSpec)

        setMeasuredDimension(widthMeasureSpec, if (landscape) heightMeasureSpec else heightSpec)
    }

    /**
     * FrameLayout places the children first; the seek bar is then moved to the bottom of this view
     * in landscape, to the bottom of the video in portrait, or above the bottom bar when that bar
     * reaches into the video.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val start = (seekView.layoutParams as MarginLayoutParams).leftMargin
        val end = (seekView.layoutParams as MarginLayoutParams).rightMargin
        val bottom = (seekView.layoutParams as MarginLayoutParams).bottomMargin
        // The ads panel, when set, is the bar the seek bar has to clear.
        val panel: ViewGroup? = if (bottomAds == null) bottomPanel else bottomAds
        videoView.getLocationOnScreen(locationOnScreen)
        // && binds tighter than ||: the plain placement is used in landscape without an
        // attachment, with no bottom bar, or when the bar's top is at or below the video's bottom
        // on screen.
        if (landscape && !hasAttachment() || panel == null || panel.top >= videoView.measuredHeight + locationOnScreen[1]) {
            if (landscape) {
                // Example: bottom 1080, seek height 48 and bottom margin 16 give top 1016 and
                // bottom 1064.
                seekView.layout(l + start, b - seekView.measuredHeight - bottom, r - end, b - bottom)
            } else {
                seekView.layout(l + start, videoView.bottom - videoView.top - seekView.measuredHeight - bottom, r - end, videoView.bottom - bottom)
            }
        } else {
            val panelHeight = (panel.layoutParams as MarginLayoutParams).bottomMargin + panel.measuredHeight
            // Offset is the bar's height plus its margin, minus the video's screen y, plus the
            // seek margin; e.g. 120 + 0 - 100 + 16 = 36 puts the seek bar's bottom 36 px above the
            // video's bottom.
            var offset = panelHeight - locationOnScreen[1] + bottom
            seekView.layout(l + start, videoView.bottom - videoView.top - seekView.measuredHeight - offset, r - end, videoView.bottom - offset)
        }
    }

    /**
     * Sets active before anything else, because startPlayback does nothing while inactive. A
     * prepared player gets the end menu and a restart task; an unprepared one either starts
     * playing (isResumePlayback) or gets a retry task and a full rebind of the current file.
     */
    fun resumePlayback(isResumePlayback: Boolean) {
        active = true
        cancelHideUi()
        setUIVisibility(true)
        val callback = playerCallback
        if (callback != null) {
            callback.onStart()
            val player = callback.getPlayer()
            if (player != null) {
                if (player.isPrepared()) {
                    setEndMenuVisible(true)
                    player.attachView(videoView)
                    // PlayerRestartTask runs 25 ms later, after attachView, and calls onStop on
                    // the player's surface listener.
                    ViewUtils.postDelayed(PlayerRestartTask(player), 25L)
                } else if (isResumePlayback) {
                    // Playback is requested before attachView here, while the other branches
                    // attach first.
                    startPlayback(false)
                    player.attachView(videoView)
                    setEndMenuVisible(false)
                    seekView.setQualitySelectorEnabled(true)
                } else {
                    player.attachView(videoView)
                    ViewUtils.postDelayed(PlayerRetryTask(player), 25L)
                    setEndMenuVisible(false)
                    seekView.setQualitySelectorEnabled(true)
                    // Rebinds labels, panels and cover for the file kept from before the pause, if
                    // there is one.
                    if (videoFile != null) {
                        onVideoChanged(videoFile!!)
                    }
                }
            }
        }
        updatePlayButtonImage()
    }

    fun onPause() {
        // While inactive, startPlayback does nothing and isActive reports false.
        active = false
        pausePlayback()
        cancelHideUi()
        updatePlayButtonImage()
    }

    fun setOrientationListener(listener: ScreenOrientationController) {
        orientationListener = listener
    }

    fun setUseVideoCover(useVideoCover: Boolean) {
        this.useVideoCover = useVideoCover
    }

    /**
     * Order matters: updateOrientation sets landscape and leaves fill mode at once if the
     * orientation changed, updateScale recomputes the scales, and onVideoChanged rebinds the parts
     * that depend on orientation, such as the toolbar title and seek bar. The layout request is
     * posted, so it runs after this call returns.
     */
    fun applyConfiguration(newConfig: Configuration) {
        updateOrientation(newConfig)
        updateScale()
        fastSickView.hide()
        seekView.setSeekBarLocked(false, landscape)
        if (videoFile != null) {
            onVideoChanged(videoFile!!)
        }
        post {
            requestLayout()
        }
    }

    /**
     * Runs for each new or updated file, and again from resumePlayback and applyConfiguration to
     * rebind. An unavailable file only hides the bottom bar; otherwise the seek bar, panels,
     * toolbar and end view are bound. The cover and viewport are set in both cases.
     */
    override fun onVideoChanged(file: VideoFile) {
        videoFile = file
        seekView.adjustTimeLabelWidth(file.duration)
        val callback = playerCallback
        val player = callback?.getPlayer()
        if (videoFileController != null) {
            // The controller gets a fresh entry only when its video is not equal to this file;
            // updateVideo runs in both cases.
            if (videoFileController?.video != file) {
                val entry = VideoAttachment.convertToPost(file)
                videoFileController?.entry = entry
            }
            videoFileController?.updateVideo(file)
        }
        if (player != null && player.isPlaying()) {
            setKeepScreenOn(true)
        }
        if (file.isUnavailable()) {
            setBottomPanelVisible(false)
        }
        else {
            setBottomPanelVisible(true)
            // With no player the seek bar is bound with buffer -1 and position 0.
            val buffer = player?.getBufferPercent() ?: -1
            seekView.bind(landscape, file, buffer, shit != null)
            seekView.setTimeLabels((player?.getCurrentPosition() ?: 0) / 1000, file.duration)
            seekView.setProgress(player?.getCurrentPosition() ?: 0)

            bottomPanel?.setButtonsOnClickListener(clickListener)
            bottomPanel?.bind(file)
            bottomAds?.bind(shit, file.title)
            bottomAds?.setButtonOnClickListener(clickListener)
            // Landscape shows the video title; portrait shows the owner's name, or an empty title
            // for an anonymous video.
            toolBar?.setTitle(if (landscape) file.title else if (file.isAnonymous()) "" else file.ownerName)
            // The add button needs file.canAdd, a video not already in the library, and no
            // attachment.
            endView.setAddButtonVisible(file.canAdd && !VideoAttachment.isInLibrary(file) && !hasAttachment())
            endView.bind(file)
            updatePlayButtonImage()

            if (playerCallback != null && playerCallback!!.isLoading) {
                updateProgressVisibility(true)
            }
        }
        // The size comes from the file's width and height when both are positive, or else from the
        // player's video size; with neither, the cover switches from cropping to fitting and no
        // viewport is set.
        if (file.width > 0 && file.height > 0) {
            val hierarchy = videoCover.getHierarchy()
            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
            setViewport(file.width, file.height)
        } else if (player != null) {
            val hierarchy = videoCover.getHierarchy()
            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
            val size = player.getVideoSize()
            setViewport(size.width, size.height)
        } else {
            val hierarchy = videoCover.getHierarchy()
            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
        }

        // The cover loads only when a callback exists and it is not playing. Otherwise the
        // cover is hidden.
        if (playerCallback != null && !playerCallback!!.isPlaying) {
            videoCover.load(if (useVideoCover) file.coverUrl else file.getPreviewUrl())
        } else {
            videoCover.visibility = View.GONE
        }
    }

    override fun fitSystemWindows(insets: Rect): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            insetsRect = Rect(insets)
        }
        return super.fitSystemWindows(insets)
    }

    /**
     * Compares the aspect ratios of this view and the texture view. Example: a 1920x1080 view
     * (1.78) around a 1440x1080 video (1.33) is wider, so fitScale = 1080/1080 = 1 and fillScale =
     * 1920/1440 = 1.33. Only the video and scrim are scaled here.
     */
    private fun updateScale() {
        val viewSize = width.toFloat() / height
        val videoSize = videoView.width.toFloat() / videoView.height
        if (viewSize > videoSize) {
            fitScale = height.toFloat() / videoView.height
            fillScale = width.toFloat() / videoView.width
        } else {
            fitScale = width.toFloat() / videoView.width
            fillScale = height.toFloat() / videoView.height
        }
        val scale = if (fillMode) fillScale else fitScale
        videoView.scaleX = scale
        videoView.scaleY = scale
        scrimView.scaleX = scale
        scrimView.scaleY = scale
        // The resize button shows only in landscape when fit and fill differ by at least 0.01, and
        // it is set 100 ms later.
        postDelayed({
            seekView.setResizeButtonVisibility(!(Math.abs(fitScale - fillScale) < 0.01f) && landscape)
        }, 100L)
    }

    /**
     * Flips between fit and fill and scales the video, overlay and scrim together to the new
     * value, over 300 ms or at once when immediate. Cancelling a running previous set runs its end
     * listener, which clears showAnimator and schedules a hide, before the new set is stored.
     */
    private fun toggleFillMode(immediate: Boolean) {
        fillMode = !fillMode
        showAnimator?.cancel()
        seekView.setResizeButtonImageResource(if (fillMode) R.drawable.ic_video_fill_none_24 else R.drawable.ic_video_fill_24)
        val set = AnimatorSet()
        set.playTogether(
                ObjectAnimator.ofFloat(videoView, SCALE_X, if (fillMode) fillScale else fitScale),
                ObjectAnimator.ofFloat(videoView, SCALE_Y, if (fillMode) fillScale else fitScale),
                ObjectAnimator.ofFloat(overlayView, SCALE_X, if (fillMode) fillScale else fitScale),
                ObjectAnimator.ofFloat(overlayView, SCALE_Y, if (fillMode) fillScale else fitScale),
                ObjectAnimator.ofFloat(scrimView, SCALE_X, if (fillMode) fillScale else fitScale),
                ObjectAnimator.ofFloat(scrimView, SCALE_Y, if (fillMode) fillScale else fitScale))
        set.interpolator = AnimatedSwipeDialog.ANIMATION_INTERPOLATOR
        set.duration = if (immediate) 0L else 300L
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                showAnimator = null
                // Each toggle that ends or is cancelled restarts the 3.5 s auto-hide.
                scheduleHideUi()
            }
        })
        set.start()
        showAnimator = set
    }

    /**
     * Returns the new landscape flag. When the orientation changes while fill mode is on, fill
     * mode is switched off at once, without animation; the resize button that turns it on shows
     * only in landscape.
     */
    fun updateOrientation(configuration: Configuration?): Boolean {
        // A null configuration throws here.
        val landscape = configuration!!.orientation == Configuration.ORIENTATION_LANDSCAPE
        if (landscape != this@VideoView.landscape && fillMode) {
            toggleFillMode(true)
        }
        this@VideoView.landscape = landscape
        return this@VideoView.landscape
    }

    /**
     * With an ads panel, that panel is always shown and the regular one removed, whatever visible
     * says. Otherwise the panel shows only in portrait, when asked, and while the controls are
     * visible; hiding uses INVISIBLE, which keeps its space.
     */
    private fun setBottomPanelVisible(visible: Boolean) {
        if (bottomAds == null) {
            if (bottomPanel != null)
                bottomPanel!!.visibility = if (landscape || !visible || !uiVisible) View.INVISIBLE else View.VISIBLE
        } else {
            bottomPanel?.visibility = View.GONE
            bottomAds!!.visibility = View.VISIBLE
        }
    }

    override fun dismiss() {}

    private fun hasAttachment(): Boolean {
        return shit != null
    }

    /**
     * Attaches the texture to the player through the callback, tells the host that playback was
     * requested, and clears the end menu and spinner.
     */
    override fun onPlaybackStarted() {
        playerCallback?.attachTextureView(videoView)
        viewCallback?.onPlaybackRequested()
        setEndMenuVisible(false)
        updateProgressVisibility(false)
        updateSeekViewVisibility()
    }

    override fun onReady(playing: Boolean) {
        updateProgressVisibility(false)
    }

    override fun onPlaybackPaused() {
        setKeepScreenOn(false)
    }

    override fun onLoadingStarted() {
        updateProgressVisibility(true)
    }

    /**
     * Shows the controls, unlocks the seek bar and turns quality selection off. Needs a current
     * file, because endView.bind uses videoFile!!.
     */
    override fun onPlaybackCompleted() {
        setKeepScreenOn(false)
        seekView.setSeekBarLocked(false, landscape)
        setUIVisibility(true)
        seekView.setQualitySelectorEnabled(false)
        val currentPosition = if (playerCallback != null) playerCallback!!.getPlayer()?.getCurrentPosition() ?: 0 else 0
        val currentSeconds = currentPosition / 1000
        val durationSeconds = (if (playerCallback != null) playerCallback!!.getPlayer()?.getDuration() ?: 0 else 0) / 1000
        // The end menu appears only when the whole seconds match: 59 800 ms of 60 400 ms gives 59
        // against 60, so it stays hidden.
        if (currentSeconds == durationSeconds) {
            setEndMenuVisible(true)
        }
        seekView.setProgress(currentPosition)
        seekView.setTimeLabels(currentSeconds, durationSeconds)
        endView.bind(videoFile!!)
    }

    /**
     * Clears the overlay and error and starts the one-second spinner delay.
     */
    override fun mute() {
        ViewUtils.setVisibility(overlayView, View.GONE)
        ViewUtils.setVisibility(errorView, View.GONE)
        updateProgressVisibility(true)
    }

    /**
     * Sets only the seek bar's secondary progress from the given value; the playback position is
     * not changed here.
     */
    override fun seekTo(percents: Int) {
        seekView.setSecondaryProgress(percents)
    }

    override fun unmute() {}

    override fun setVideoSize(width: Int, height: Int) = setViewport(width, height)

    /**
     * Ignored while the user drags. The thumb moves on every call, but the labels change only with
     * the whole second: 12 300 and 12 900 ms both give 12, so the second call leaves the labels
     * alone.
     */
    override fun onProgress(currentPosition: Int, duration: Int) {
        if (!seekTracking) {
            seekView.setProgress(currentPosition)
            if (lastSeekSecond != currentPosition / 1000) {
                lastSeekSecond = currentPosition / 1000
                seekView.setTimeLabels(currentPosition / 1000, duration)
            }
        }
    }

    // Hides the seek bar while the controls are shown over an ended video or the cover, or after an animated hide.
    private fun updateSeekViewVisibility() {
        var visibility = View.VISIBLE
        var alpha = 1f
        if (uiVisible) {
            if (playerCallback?.isEnded ?: false || videoCover.visibility == View.VISIBLE) {
                visibility = View.GONE
                alpha = 0f
            }
        } else if (uiHiddenByAnim) {
            visibility = View.GONE
            alpha = 0f
        }
        // Writes only on change, and never while a swipe is in progress.
        if (!swipingNow && (seekView.alpha != alpha || seekView.visibility != visibility)) {
            seekView.alpha = alpha
            seekView.visibility = visibility
        }
    }

    /**
     * Sizes of zero or less are ignored; the others go to the texture view through
     * ViewUtils.runOnUiThread.
     */
    override fun setViewport(width: Int, height: Int) {
        if (width > 0 && height > 0) {
            ViewUtils.runOnUiThread(Runnable { videoView.setVideoSize(width, height) })
        }
    }

    /**
     * Hides the controls and shows the overlay and error text with no spinner; the pending spinner
     * task is cancelled so it cannot appear over the error.
     */
    override fun showError(messageResId: Int) {
        setUIVisibility(false)
        viewCallback?.onUiVisibilityChanged(true)
        errorView.setText(messageResId)
        ViewUtils.cancelDelayed(hideProgressRunnable)
        Views.setVisibility(overlayView, View.VISIBLE)
        Views.setVisibility(errorView, View.VISIBLE)
        Views.setVisibility(progressView, View.GONE)
    }

    /**
     * Drops the cover; if the controls were showing, shows them again and restarts the auto-hide.
     */
    fun unmuteCallback() {
        videoCover.visibility = View.GONE
        if (uiVisible) {
            setUIVisibility(true)
            scheduleHideUi()
        }
    }

    override fun isActive(): Boolean {
        return active
    }

    override fun refreshState() = updatePlayButtonImage()

    /** The full-screen player remembers where the video was left. */
    override fun shouldSavePosition(): Boolean = true

    /** The full-screen player plays with sound (its controller sets the volume to 1): nothing to show. */
    override fun onMuted() {}

    /**
     * Fixed answers for this view: fully on screen, at position 0, with centre distance 0.
     */
    override fun isFullscreen(): Boolean = true

    override fun getPercentageOnScreen(): Float = 1f

    override fun getPosition(): Int = 0

    override fun getScreenCenterDistance(): Int = 0

    /** The player's state, through the video's controller. */
    override fun isPrepared(): Boolean = playerCallback?.getPlayer()?.isPrepared() ?: false

    override fun isMuted(): Boolean = playerCallback?.getPlayer()?.isMuted() ?: false

    /** Leaves the video's controller: it stops sending this view events. */
    override fun detach() {
        playerCallback?.onPlayerReleased(this)
        playerCallback = null
    }

    /**
     * Both swipe directions are always allowed.
     */
    fun canSwipeUp(): Boolean {
        return true
    }

    fun canSwipeDown(): Boolean {
        return true
    }

    fun setQuality(quality: Int) {
        val player = playerCallback?.getPlayer()
        if (player != null) {
            if (!player.isPrepared() && quality != player.getBufferPercent() && quality != -1) {
                TimeFormatter.saveVideoQuality(quality, ActivityUtils.getConnectionType())
                viewCallback?.onQualityChanged(quality)
                setUIVisibility(false)
                playButton.visibility = View.GONE
            }
        }
        // The seek bar gets the quality whether or not a player exists.
        seekView.setQuality(quality)
    }

    /**
     * Showing queues a one-second task only once, so repeated calls do not restart the delay. When
     * it runs, the spinner replaces the play button only if the player is not paused; a missing
     * callback counts as not showing. Hiding cancels the task and hides the spinner at once.
     */
    private fun updateProgressVisibility(show: Boolean) {
        if (show) {
            if (hideProgressRunnable == null) {
                hideProgressRunnable = Runnable {
                    if (playerCallback?.isPaused == false) {
                        ViewUtils.setVisibility(progressView, View.VISIBLE)
                        ViewUtils.setVisibility(playButton, View.GONE)
                    }
                    hideProgressRunnable = null
                }
                ViewUtils.postDelayed(hideProgressRunnable, 1000L)
            }
        } else {
            if (hideProgressRunnable != null) {
                ViewUtils.cancelDelayed(hideProgressRunnable)
                hideProgressRunnable = null
            }
            ViewUtils.setVisibility(progressView, View.GONE)
        }
    }

    /**
     * With isPlay true it replays through callback.onReady and resets the bar and labels to zero,
     * which needs a current file; with false it asks the player to play with this view.
     */
    fun startPlayback(isPlay: Boolean) {
        val callback = playerCallback
        // No-op without a callback, when playing, or while inactive.
        if (callback == null || callback.isPlaying) return
        if (!active) return

        if (isPlay) {
            callback.onReady()
            seekView.setProgress(0)
            seekView.setTimeLabels(0, videoFile!!.duration)
        } else {
            callback.play(this)
        }
        setEndMenuVisible(false)
        updatePlayButtonImage()
        // The screen stays on until onPlaybackPaused or onPlaybackCompleted turns it off.
        setKeepScreenOn(true)
        loadingCount = 0
        seekView.setQualitySelectorEnabled(true)

        // Checked after the play request, so the button shows only if the player reports playing
        // at once.
        if (callback.isPlaying) {
            Views.setVisibility(playButton, View.VISIBLE)
        }
        scheduleHideUi()
    }

    /** Plays again when the video played before the screen was left (a share, a menu). */
    fun setPaused(wasPlaying: Boolean) {
        if (wasPlaying) {
            startPlayback(false)
        }
    }

    fun pausePlayback() {
        // A pause from the host while a menu is up (the screen left, focus lost, a headset
        // unplugged) keeps the video paused when the menu closes.
        if (loadingCount > 0) pausedBeforeMenu = true
        playerCallback?.pause()
        updatePlayButtonImage()
    }

    /**
     * Pause icon only while a callback reports playing; play icon otherwise, including when there
     * is no callback.
     */
    fun updatePlayButtonImage() {
        val bool = playerCallback != null && playerCallback!!.isPlaying
        playButton.setImageResource(if (bool) R.drawable.ic_pause_shadow_96 else R.drawable.ic_play_shadow_96)
    }

    /**
     * The overlay always follows the end view. Showing also drops the spinner and hides the
     * fast-seek feedback and play button; hiding leaves the play button alone.
     */
    private fun setEndMenuVisible(activate: Boolean) {
        if (activate) {
            updateProgressVisibility(false)
            fastSickView.hide()
        }
        Views.setVisibility(endView, if (activate) View.VISIBLE else View.GONE)
        Views.setVisibility(overlayView, if (activate) View.VISIBLE else View.GONE)
        if (activate) {
            Views.setVisibility(playButton, View.GONE)
        }
    }

    /**
     * Runs when the fast-seek view hides; the controls go too, unless playback is paused or no
     * callback is set.
     */
    override fun onHide() {
        if (playerCallback != null) {
            if (!playerCallback!!.isPaused) {
                setUIVisibility(false)
            }
        }
    }

    fun cancelHideUi() {
        if (hideUiRunnable != null) {
            ViewUtils.cancelDelayed(hideUiRunnable)
            hideUiRunnable = null
        }
    }

    /**
     * Restarts the timer: any pending hide is cancelled and a new one queued for 3500 ms.
     */
    fun scheduleHideUi() {
        cancelHideUi()
        hideUiRunnable = Runnable {
            setUIVisibility(false)
            hideUiRunnable = null
        }
        ViewUtils.postDelayed(hideUiRunnable, 3500L)
    }

    /**
     * Toggles the controls and always consumes the tap; once shown, they auto-hide only while a
     * callback reports not paused.
     */
    fun onSingleTap(): Boolean {
        setUIVisibility(!uiVisible)
        if (uiVisible) {
            if (playerCallback != null && !playerCallback!!.isPaused) {
                scheduleHideUi()
            }
        }
        return true
    }

    /**
     * On API 21 and later with power saving on, the fade is posted to run later instead of now;
     * otherwise it starts at once. Both paths animate.
     */
    fun setUIVisibility(visible: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && powerManager.isPowerSaveMode) {
            post {
                animateUi(visible, true)
            }
        } else {
            animateUi(visible, true)
        }
    }

    /**
     * The host and the flags are updated first, then any pending auto-hide and running fade are
     * cancelled. Cancelling runs the old set's end listener, which clears hideAnimator, so the new
     * set is stored only after that. Each fade lasts 300 ms.
     */
    fun animateUi(visible: Boolean, animate: Boolean) {
        viewCallback?.onUiVisibilityChanged(visible)
        uiVisible = visible
        // Stored even when showing; updateSeekViewVisibility reads it only while the controls are
        // hidden.
        uiHiddenByAnim = animate

        cancelHideUi()
        var anim = this.hideAnimator
        if (anim != null) {
            anim.cancel()
        }
        anim = AnimatorSet()
        anim.duration = 300L
        anim.interpolator = AnimatedSwipeDialog.ANIMATION_INTERPOLATOR
        hideAnimator = anim
        playButton.animate().cancel()

        if (visible) {
            updatePlayButtonImage()
            val list = ArrayList<Animator>()
            list.add(ObjectAnimator.ofFloat(playButton, ALPHA, 1f))
            list.add(ObjectAnimator.ofFloat(scrimView, ALPHA, 1f))
            list.add(ObjectAnimator.ofFloat(seekView, ALPHA, 1f))
            if (toolBar != null) {
                list.add(ObjectAnimator.ofFloat(toolBar!!, ALPHA, 1f))
            }
            if (bottomPanel != null) {
                list.add(ObjectAnimator.ofFloat(bottomPanel!!, ALPHA, 1f))
            }
            anim.playTogether(list)
            anim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    toolBar?.setVisibility(View.VISIBLE)
                    scrimView.setVisibility(View.VISIBLE)
                    updateSeekViewVisibility()
                    bottomPanel?.setVisibility(if (landscape || hasAttachment()) View.GONE else View.VISIBLE)
                    // The play button stays hidden when the player is ended, paused or loading, or
                    // when the spinner or end view is up; a null callback counts as none of these.
                    playButton.visibility = if (playerCallback?.isEnded ?: false || playerCallback?.isPaused ?: false || playerCallback?.isLoading ?: false ||
                            progressView.getVisibility() == View.VISIBLE || endView.getVisibility() == View.VISIBLE) View.GONE else View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animator) {
                    hideAnimator = null
                }
            })
        } else {
            val list = ArrayList<Animator>()
            list.add(ObjectAnimator.ofFloat(playButton, ALPHA, 0f))
            // Without animation, as after a double-tap seek, the scrim and seek bar keep full
            // alpha and the scrim stays visible; only the play button, toolbar and bottom panel
            // fade.
            list.add(ObjectAnimator.ofFloat(scrimView, ALPHA, if (animate) 0f else 1f))
            list.add(ObjectAnimator.ofFloat(seekView, ALPHA, if (animate) 0f else 1f))
            if (toolBar != null) {
                list.add(ObjectAnimator.ofFloat(toolBar!!, ALPHA, 0f))
            }
            if (bottomPanel != null) {
                list.add(ObjectAnimator.ofFloat(bottomPanel!!, ALPHA, 0f))
            }
            anim.playTogether(list)
            anim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    updateSeekViewVisibility()
                    scrimView.setVisibility(if (animate) View.GONE else View.VISIBLE)
                    toolBar?.setVisibility(View.GONE)
                    playButton.visibility = View.GONE
                    bottomPanel?.setVisibility(View.GONE)
                    hideAnimator = null
                    toolBar?.dismissPopupMenus()
                    // Only an animated hide of a video without an attachment unlocks the seek bar.
                    if (!hasAttachment() && animate) {
                        seekView.setSeekBarLocked(false, landscape)
                    }
                }
            })
        }
        anim.start()
    }

    /**
     * Only user drags count. The fast-seek view shows the move since the drag began: started at 30
     * s and now at 42 s gives +12 forward, at 25 s gives -5 backward. Needs a current file.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            if (lastSeekSecond != progress / 1000) {
                lastSeekSecond = progress / 1000
                seekView.setTimeLabels(progress / 1000, videoFile!!.duration)
            }
            val diff = lastSeekSecond - seekStartSeconds
            fastSickView.showSeek(diff >= 0, diff)
            if (endView.getVisibility() == View.VISIBLE) {
                setEndMenuVisible(false)
            }
        }
    }

    /**
     * Stops player progress from moving the thumb, stores the start second, hides the end menu and
     * keeps the controls up, with no auto-hide, while dragging.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) {
        seekTracking = true
        seekStartSeconds = lastSeekSecond
        playerCallback?.getPlayer()?.reset()
        if (playerCallback != null && playerCallback!!.isPlaying) {
            Views.setVisibility(playButton, View.GONE)
        }
        setEndMenuVisible(false)
        cancelHideUi()
        setUIVisibility(true)
    }

    /**
     * The bar's progress is the seek target, in the same units the player reports in onProgress;
     * tracking is cleared last, so progress stays ignored until the seek is sent.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {

        playerCallback?.getPlayer()?.release()
        val progress = seekBar.getProgress()
        playerCallback?.seekTo(progress)
        val currentPosition = progress / 1000
        seekView.setTimeLabels(currentPosition, videoFile!!.duration)
        seekView.setQualitySelectorEnabled(true)
        fastSickView.scheduleHide()

        if (playerCallback != null && playerCallback!!.isPlaying) {
            Views.setVisibility(playButton, View.GONE)
            viewCallback?.onPlaybackRequested()
        }
        updatePlayButtonImage()
        scheduleHideUi()
        seekTracking = false
    }

    /**
     * Maps each quality menu item to the code passed to setQuality; any other id does nothing.
     */
    fun setQualityFromId(id: Int) {
        when(id) {
            R.id.video_quality_240 -> setQuality(2)
            R.id.video_quality_360 -> setQuality(3)
            R.id.video_quality_480 -> setQuality(4)
            R.id.video_quality_720 -> setQuality(5)
            R.id.video_quality_1080 -> setQuality(6)
            R.id.video_quality_1440 -> setQuality(7)
            R.id.video_quality_2160 -> setQuality(8)
            R.id.video_quality_hls -> setQuality(-2)
        }
    }

    /**
     * Each sheet load pauses the player and stops the auto-hide. Example: opening two sheets
     * during playback gives counts 1 and 2 with pausedBeforeMenu false; closing both brings the
     * count back to 0 and playback restarts.
     */
    override fun onLoadingStarted(url: String) {
        // pausedBeforeMenu is set only on the first of nested loads, and only when not
        // playing.
        if (loadingCount == 0 && playerCallback != null && !playerCallback!!.isPlaying) {
            pausedBeforeMenu = true
        }
        loadingCount++
        cancelHideUi()
        playerCallback?.pause()
        updatePlayButtonImage()
    }

    /**
     * Only the close that brings the count back to zero acts: it resumes unless the video was
     * paused before, then clears the flag and restarts the auto-hide.
     */
    override fun onLoadingFinished(url: String) {
        loadingCount--
        if (loadingCount == 0) {
            if (!pausedBeforeMenu && playerCallback != null) {
                startPlayback(false)
            }
            pausedBeforeMenu = false
            updatePlayButtonImage()
            scheduleHideUi()
        }
    }

    /**
     * Needed before playback works: with no callback, startPlayback, handlePlayClick and the play
     * button do nothing.
     */
    override fun setCallback(callback: VideoPlayer2.Callback2) {
        playerCallback = callback
    }

    override fun addCallback(callback: VideoPlayer2.Callback2) {
        if (playerCallback == callback) {
            playerCallback = null
        }
    }

    /**
     * Needs a callback; the auto-hide timer restarts before the player state is checked.
     */
    private fun handlePlayClick() {
        val callback = playerCallback ?: return
        scheduleHideUi()
        // isPlaying leads to pause, isPaused leads to onReady, and anything else starts
        // playback. Each path reports to the tracker as shown.
        if (callback.isPlaying) {
            pausePlayback()
            callback.getStats()?.onPause()
        } else if (callback.isPaused) {
            callback.onReady()
        } else {
            startPlayback(false)
            callback.getStats()?.onPlay()
        }
    }

    /**
     * Stores the tooltip flag once; later calls only check the cached field.
     */
    private fun markFastSeekTooltip() {
        if (!fastSeekTooltipShown) {
            TimeFormatter.markFastSeekTooltipShown()
            fastSeekTooltipShown = true
        }
    }

    /**
     * Moves the seek bar by 10 000 in the player's position units and updates the labels; does
     * nothing without a file. SeekBar clamps the value, so from 5 000 a backward step lands on 0,
     * and from 42 000 a forward step lands on 52 000.
     */
    private fun seekByStep(forward: Boolean) {
        val videoFile = videoFile ?: return
        val offset = if (forward) 1000 else -1000
        seekView.seekBar.progress = seekView.seekBar.progress + 10 * offset
        seekView.setTimeLabels(seekView.seekBar.progress / 1000, videoFile.duration)
    }

    /**
     * Read once from TimeFormatter at construction. Property initializers and init blocks run in
     * declaration order, so this runs after init; no code in init reads it.
     */
    var fastSeekTooltipShown: Boolean = TimeFormatter.isFastSeekTooltipShown()

    /**
     * Dispatches on the clicked view's tag; a null view or an unknown tag does nothing.
     */
    private inner class ButtonClickListener : View.OnClickListener {

        override fun onClick(view: View?) {
            when(view?.tag) {
                "play" -> {
                    // Needs both a callback and a player.
                    if (playerCallback == null || playerCallback?.getPlayer() == null) return
                    handlePlayClick()
                }
                "end_reply" -> {
                    // Replays from the end screen: startPlayback with isPlay true resets the bar
                    // and labels to zero.
                    startPlayback(true)
                }
                "end_like" -> {
                    videoFileController ?: return
                    videoFileController?.toggleLike(context)
                }
                "end_add" -> {
                    viewCallback?.onAction(R.id.add)
                    scheduleHideUi()
                }
                VideoBottomPanelView.LIKE_TAG -> {
                    videoFileController ?: return
                    videoFileController?.toggleLike(context)
                }
                // Cancels the auto-hide, shares through the controller if there is one, then tells
                // the host it is finished.
                VideoBottomPanelView.SHARE_TAG -> {
                    cancelHideUi()
                    videoFileController?.shareVideo(context)
                    viewCallback ?: return
                    viewCallback?.onFinished()
                }
                VideoBottomPanelView.COMMENT_TAG -> {
                    val controller = videoFileController
                    // A controller that fails to open the post dismisses the host instead; with no
                    // controller, the host is told it is finished.
                    if (controller != null && !controller.openPost(context)) {
                        viewCallback?.dismiss()
                        return
                    }
                    viewCallback ?: return
                    viewCallback?.onFinished()
                }
                "retry" -> {
                    playerCallback ?: return
                    // Hands the player back through onPlayerReleased with this view.
                    playerCallback?.onPlayerReleased(this@VideoView)
                }
                "ads_button" -> {
                    viewCallback ?: return
                    viewCallback?.dismiss()
                }
                "fullscreen" -> {
                    scheduleHideUi()
                    orientationListener ?: return
                    // Locks the opposite orientation: portrait from landscape, landscape from
                    // portrait.
                    orientationListener?.lockOrientation(if (landscape) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                }
                "resize" -> {
                    toggleFillMode(false)
                }
                "seek_backward" -> {
                    scheduleHideUi()
                    // No backward step at second 0; before any progress lastSeekSecond is -1, so
                    // the step still runs.
                    if (lastSeekSecond == 0) return
                    Views.setVisibility(playButton, View.GONE)
                    playerCallback?.skip(false)
                    // A paused player asks the host for playback after skipping back.
                    if (playerCallback?.isPaused ?: false) {
                        viewCallback?.onPlaybackRequested()
                    }
                    // The tooltip hint shows with the button feedback only until it has been
                    // marked shown once.
                    fastSickView.showButton(false, !fastSeekTooltipShown)
                    setEndMenuVisible(false)
                    markFastSeekTooltip()
                    seekByStep(false)
                    seekView.setQualitySelectorEnabled(true)
                }
                "seek_forward" -> {
                    scheduleHideUi()
                    // Forward seeking does nothing while paused, after the auto-hide has been
                    // restarted.
                    if (playerCallback?.isPaused ?: false) return
                    Views.setVisibility(playButton, View.GONE)
                    playerCallback?.skip(true)
                    fastSickView.showButton(true, !fastSeekTooltipShown)
                    markFastSeekTooltip()
                    seekByStep(true)
                    seekView.setQualitySelectorEnabled(true)
                }
            }
        }

    }

    /**
     * The host side of this view: it hears control visibility changes, playback requests, quality
     * choices and the add action, and is asked to dismiss or finish.
     */
    interface ViewCallback {
        fun onUiVisibilityChanged(shown: Boolean)
        fun onPlaybackRequested()
        fun dismiss()
        fun onFinished()
        fun onQualityChanged(quality: Int)
        fun onAction(id: Int)
    }

    companion object
}
