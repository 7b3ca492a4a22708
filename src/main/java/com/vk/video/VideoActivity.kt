/*
 * Runs a full-screen video player inside a swipe-to-dismiss layout, using the VideoFile passed in
 * the "file" intent extra. onCreate builds a playback controller from that file, links it to a
 * VideoView, the toolbar menu and a VideoFocusManager presenter, and then hands it to
 * VideoPostController and VideoMenuController, whose menu picks return here through onAction. The
 * options menu is rebuilt whenever the video changes, the activity resumes or the configuration
 * changes. Every close path ends in closeWithAnimation, which fades the views before finishing. On
 * destroy, the controller's earlier listener is reattached if there was one; otherwise the
 * controller is released.
 */
package com.vk.video

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import com.vk.core.drawable.TintedDrawable
import com.vk.core.util.ToastUtils
import com.vk.video.menu.VideoActionSheet
import com.vk.video.view.VideoBottomPanelView
import com.vk.video.view.VideoView
import sova.x.NewsEntry
import sova.x.R
import sova.x.VKActivity
import sova.x.ViewUtils
import sova.api.VideoFile
import com.vk.dto.newsfeed.entries.ShitAttachment
import sova.x.attachments.VideoAttachment
import sova.media.Media
import sova.media.MediaFocusManager
import sova.media.MediaHelper
import sova.media.VideoPlaybackController
import sova.media.VideoPlaybackFactory
import sova.media.VideoPlayer2
import sova.x.statistics.Statistic
import sova.x.ui.layout.AbstractSwipeLayout
import sova.x.ui.layout.SwipeLayout
import sova.ui.widget.VideoPlayerAdsPanel
import sova.app.utils.ScreenOrientationController

class VideoActivity : VKActivity(), VideoActionSheet.ActionListener, VideoPostController.VideoListener, VideoFocusManager.PlayerControls, VideoView.ViewCallback, Media.MediaItemListener, AbstractSwipeLayout.SwipeNavigationCallback {
  /**
   * Created only when the playback factory returns a controller, so every use goes through a null
   * check.
   */
  private var dialogController: VideoMenuController? = null
  private var swipeLayout: SwipeLayout? = null
  private var toolbar: Toolbar? = null
  private var videoFileController: VideoPostController? = null
  /**
   * When this is set, the activity runs in ads mode: the toolbar menu is not inflated and
   * onCreateOptionsMenu returns false.
   */
  private var adsAttachment: ShitAttachment? = null
  /**
   * Set by onFinished from the player's isPlaying state. It is read on the second and later
   * onResume calls, passed to setPaused, and then cleared.
   */
  private var wasPlayingBeforeMenu: Boolean = false
  /**
   * The first onResume skips re-registering receivers because onCreate has already registered
   * them.
   */
  private var resumedOnce: Boolean = false
  /**
   * String resource for the current speed label, shown by the options menu. It stays null until
   * playback is requested, auto-play starts or a speed is picked.
   */
  private var speedLabelRes: Int? = null
  private var autoPlay: VideoPlaybackController? = null
  /**
   * The controller's listener from before this activity attached itself. onDestroy hands the
   * controller back to it.
   */
  private var pendingAutoPlayListener: Media.MediaItemListener? = null

  private var videoView: VideoView? = null
  private var orientationListener: ScreenOrientationController? = null
  /**
   * Built while the activity is constructed, with this activity passed for both arguments.
   */
  private val presenter = VideoFocusManager(this, this)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Inflated without a parent so the SwipeLayout becomes the content root.
    swipeLayout = View.inflate(this, R.layout.video_fullscreen, null) as SwipeLayout
    swipeLayout!!.setNavigationCallback(this)
    setContentView(swipeLayout)

    // These flags let the layout extend behind the status and navigation bars while keeping the
    // insets stable.
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
      View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
      View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

    presenter.bindWindow(window)

    val file = intent?.getParcelableExtra<VideoFile>("file")
    // A missing file extra finishes the activity silently; an unavailable file shows an error
    // toast first.
    if (file == null || intent == null) {
      finish()
      return
    } else if (file.isUnavailable()) {
      ToastUtils.showToast(MediaHelper.errorMessageRes(7))
      finish()
      return
    }

    this.adsAttachment = intent.getParcelableExtra<ShitAttachment>("ads")
    // The factory result may be null, which is why every later use of autoPlay is null-guarded.
    this.autoPlay = VideoPlaybackFactory.create(file)

    val adsPanel = findViewById<VideoPlayerAdsPanel>(R.id.ads_panel)
    val bottomPanelView = findViewById<VideoBottomPanelView>(R.id.bottom_panel)

    orientationListener = ScreenOrientationController(this)
    // Enabled here and disabled in onDestroy, after the orientation lock is released with -1.
    orientationListener!!.enable()

    toolbar = findViewById<Toolbar>(R.id.toolbar)
    toolbar?.let {
      setSupportActionBar(it)
      it.navigationIcon = createActionIcon(R.drawable.ic_cancel_24, false, false)
      it.setTitleTextAppearance(this, R.style.VideoDialogToolbarTitleBig)
      it.titleMarginStart = 0
      it.titleMarginEnd = 0

      // The navigation icon closes with the fade animation, and toolbar menu clicks go to
      // onAction.
      it.setNavigationOnClickListener { closeWithAnimation() }
      it.setOnMenuItemClickListener { item ->
        this@VideoActivity.onAction(item.itemId)
        true
      }
      invalidateOptionsMenu()
    }

    videoView = findViewById<VideoView>(R.id.video_layout)
    videoView?.let {
      autoPlay?.addView(it)
      it.setSessionId(hashCode())
      it.bottomPanel = bottomPanelView
      it.setOrientationListener(orientationListener!!)
      it.toolBar = toolbar
      it.viewCallback = this
      it.setUseVideoCover(true)
      it.setUIVisibility(false)

      // In ads mode the view gets the attachment and the ads panel instead of the player menu.
      if (hasAdsAttachment()) {
        it.shit = adsAttachment
        it.bottomAds = adsPanel
      } else {
        toolbar?.inflateMenu(R.menu.video_player)
      }

      it.onVideoChanged(file)
    }

    swipeLayout?.let {
      // Returning true consumes every touch on the drag view, and only ACTION_UP toggles the UI,
      // so one tap makes one onSingleTap call.
      it.findViewById<View>(R.id.drag_view).setOnTouchListener { _, e ->
        if (e.action == MotionEvent.ACTION_UP) {
          videoView?.onSingleTap()
        }
        true
      }

      // The toolbar, the ads and bottom panels and the scrim are registered as non-swiped areas.
      // The seek, end, error, play and fastSickView views are registered as swiped views, each
      // with its own inset.
      it.setNonSwipedAreaForColumn(toolbar, AbstractSwipeLayout.Inset.TOP)
      it.setNonSwipedAreaForColumn(adsPanel, AbstractSwipeLayout.Inset.BOTTOM)
      it.setNonSwipedAreaForColumn(bottomPanelView, AbstractSwipeLayout.Inset.BOTTOM)

      it.setNonSwipedAreaForColumn(videoView!!.scrimView, AbstractSwipeLayout.Inset.NONE)

      it.setSwipedViewForColumn(videoView!!.seekView, AbstractSwipeLayout.Inset.SIDE)
      it.setSwipedViewForColumn(videoView!!.endView, AbstractSwipeLayout.Inset.NONE)
      it.setSwipedViewForColumn(videoView!!.errorView, AbstractSwipeLayout.Inset.NONE)
      it.setSwipedViewForColumn(videoView!!.playButton, AbstractSwipeLayout.Inset.NONE)
      it.setSwipedViewForColumn(videoView!!.fastSickView, AbstractSwipeLayout.Inset.NONE)
    }

    // Audio focus and receivers are set up before the controller is handed to the presenter below.
    presenter.requestFocus()
    presenter.registerReceivers()
    presenter.updatePlayback(true)

    autoPlay?.let { item ->
      presenter.setController(item.controller)
      // The post controller is built from the playback controller's video and source name, and
      // both the view and this activity listen to it.
      videoFileController = VideoPostController(this, item.video, item.sourceName)
      videoFileController!!.addListener(videoView!!)
      videoFileController!!.addListener(this)

      videoView!!.videoFileController = videoFileController
      dialogController = VideoMenuController(videoFileController!!, this, videoView!!)
      videoView!!.seekView.dialogController = dialogController

      val entry: NewsEntry = videoFileController!!.entry
      val context = intent.getStringExtra("context")
      val referrer = intent.getStringExtra("referrer")
      // The safe cast leaves statistic null when the extra is missing or has another type.
      val statistic = intent.getParcelableExtra<Parcelable>("statistic") as? Statistic
      item.initStats(entry.sourceId, entry.postId, referrer, statistic, context)

      item.onBuffering()
      // The current listener is saved before this activity replaces it, so onDestroy can hand the
      // controller back.
      pendingAutoPlayListener = item.listener
      item.attachListener(this)

      // A controller that has not started only has its pending-load flag cleared. A started one is
      // adopted on the next main-loop pass through onAutoPlayStarted, followed by clearFocus.
      if (!item.isStarted) {
        item.isPendingLoad = false
      } else {
        ViewUtils.post {
          onAutoPlayStarted(item)
          item.clearFocus()
        }
      }
    }
  }

  override fun onPause() {
    super.onPause()
    // Pausing playback, dismissing the dialog and releasing focus and receivers here are undone by
    // onResume.
    videoView?.pausePlayback()
    dialogController?.dismiss()
    presenter.abandonFocus()
    presenter.unregisterReceivers()
  }

  override fun onResume() {
    super.onResume()
    // The second argument matches the session id given to the VideoView in onCreate.
    MediaFocusManager.get(this).release(-1, hashCode())

    if (!resumedOnce) {
      resumedOnce = true
    } else {
      presenter.registerReceivers()
      videoView?.setPaused(wasPlayingBeforeMenu)
      wasPlayingBeforeMenu = false
    }

    val item = this.autoPlay
    if (item != null && !item.isStarted) {
      item.isPendingLoad = false
    }

    // Refreshes the menu after a short delay and shows the menu dialog again.
    onSwipeClosedInvalidate()
    dialogController?.show(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    this.videoView?.updateOrientation(newConfig)
    onSwipeClosedInvalidate()
  }

  override fun onDestroy() {
    super.onDestroy()

    videoView?.cancelHideUi()

    presenter.abandonFocus()
    presenter.updatePlayback(false)
    presenter.unregisterReceivers()

    videoFileController?.unregisterReceivers(this)
    videoView?.let { autoPlay?.removeView(it) }

    orientationListener?.lockOrientation(-1)
    orientationListener?.disable()

    // Speed is reset to 1.0 before the controller is handed back or released.
    autoPlay?.player?.setSpeed(1.0f)
    // If another owner was listening before, the controller is reattached to it after onSeek;
    // otherwise it is released and this activity detaches.
    if (pendingAutoPlayListener != null) {
      autoPlay?.onSeek()
      autoPlay?.attachListener(pendingAutoPlayListener)
    } else {
      autoPlay?.releaseInternal()
      autoPlay?.detachListener(this)
    }
  }

  override fun finish() {
    super.finish()
    // Passing zero for both transitions turns off the system exit animation, leaving only the fade
    // from closeWithAnimation.
    this.overridePendingTransition(0, 0)
  }

  private fun hasAdsAttachment(): Boolean {
    return this.adsAttachment != null
  }

  private fun createActionIcon(@DrawableRes iconResId: Int, removeState: Boolean, alpha: Boolean): Drawable {
    // Tinted red when removeState is set and white otherwise. A dimmed icon gets alpha 173 of 255,
    // about 68 percent opacity.
    return TintedDrawable(ContextCompat.getDrawable(this, iconResId)!!, ContextCompat.getColor(this, if (removeState) R.color.nice_red else R.color.video_white)).apply {
      this.setAlpha(if (alpha) 173 else 255)
    }
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    // Returning false shows no options menu in ads mode or when there is no controller.
    if (hasAdsAttachment() || autoPlay == null) {
      return false
    }

    val video = videoFileController!!.video
    val inAdded = VideoAttachment.isInLibrary(video)
    val likeResId = if (video.liked) R.drawable.ic_like_24 else R.drawable.ic_like_outline_24
    // A video counts as removable if it is added or already in the library. The add item then
    // shows the done icon, dimmed by passing removeState as the alpha flag.
    val removeState = video.added || inAdded
    val plusResId = if (video.subscribed) R.drawable.ic_user_added_24 else R.drawable.ic_user_add_24
    val closeResId = if (removeState) R.drawable.ic_done_24 else R.drawable.ic_add_outline_24

    menuInflater.inflate(R.menu.video_player, menu)

    menu.findItem(R.id.add).setVisible(video.canAdd && !inAdded)
    // Share and like appear only in landscape, and share also needs canShare.
    menu.findItem(R.id.share).setVisible(videoView?.landscape == true && video.canShare)
    menu.findItem(R.id.like).setVisible(videoView?.landscape == true)

    menu.findItem(R.id.add).icon = createActionIcon(closeResId, false, removeState)
    menu.findItem(R.id.like).icon = createActionIcon(likeResId, video.liked, false)
    menu.findItem(R.id.share).icon = createActionIcon(R.drawable.ic_share_outline_24, false, false)
    menu.findItem(R.id.subscribe).icon = createActionIcon(plusResId, false, false)
    // Subscribe shows only when every condition holds: not in the library, can subscribe, the
    // subscription snapshot is true, the owner name is non-empty and the video is not the user's
    // own.
    menu.findItem(R.id.subscribe).isVisible = !inAdded && video.canSubscribe && videoFileController?.subscriptionSnapshot == true && !TextUtils.isEmpty(video.ownerName) && !video.isOwn()
    return true
  }

  private fun onSwipeClosedInvalidate() {
    // After 100 ms the menu is refreshed, but only if the activity is not finishing by then.
    ViewUtils.postDelayed({
      if (isActiveForMenu) {
        invalidateOptionsMenu()
      }
    }, 100)
  }

  override fun onAction(menuItem: Int) {
    // Every action first reschedules the UI auto-hide.
    resetPlayer()

    when (menuItem) {
      R.id.video_playback_speed -> {
        val dialog = dialogController ?: return
        // Opens with the current speed, or 1.0 when there is no player.
        dialog.showPlaybackSpeedMenu(this, autoPlay?.player?.speed ?: 1.0f)
      }

      // Each speed entry stores its label and applies the rate. For example,
      // video_playback_speed_075 sets 0.75f, and the options menu later shows that label.
      R.id.video_playback_speed_normal -> {
        speedLabelRes = R.string.video_playback_speed_normal
        autoPlay?.player?.setSpeed(1.0f)
      }

      R.id.video_playback_speed_025 -> {
        speedLabelRes = R.string.video_playback_speed_025
        autoPlay?.player?.setSpeed(0.25f)
      }

      R.id.video_playback_speed_050 -> {
        speedLabelRes = R.string.video_playback_speed_050
        autoPlay?.player?.setSpeed(0.5f)
      }

      R.id.video_playback_speed_075 -> {
        speedLabelRes = R.string.video_playback_speed_075
        autoPlay?.player?.setSpeed(0.75f)
      }

      R.id.video_playback_speed_125 -> {
        speedLabelRes = R.string.video_playback_speed_125
        autoPlay?.player?.setSpeed(1.25f)
      }

      R.id.video_playback_speed_150 -> {
        speedLabelRes = R.string.video_playback_speed_150
        autoPlay?.player?.setSpeed(1.5f)
      }

      R.id.video_playback_speed_200 -> {
        speedLabelRes = R.string.video_playback_speed_200
        autoPlay?.player?.setSpeed(2.0f)
      }

      R.id.share -> {
        // onFinished records whether the player was playing, so the next onResume can restore that
        // state after the share screen.
        onFinished()
        videoFileController?.shareVideo(this)
      }

      R.id.video_copy_link -> {
        videoFileController?.copyLink(this)
      }

      R.id.video_open_in_browser -> {
        videoFileController?.openInBrowser(this)
        videoView?.pausedBeforeMenu = true
      }

      R.id.video_album_add -> {
        val dialog = dialogController ?: return
        dialog.showAlbumsDialog(this)
      }

      R.id.add -> {
        // Acts as a toggle: an added video asks for removal confirmation, and any other video is
        // added.
        val video = videoFileController?.video
        if (video != null && video.added) {
          dialogController?.confirmRemove(this, getString(R.string.delete))
        } else {
          videoFileController?.addVideo(this)
        }
      }

      R.id.video_report -> {
        val dialog = dialogController ?: return
        dialog.showReportMenu(this)
      }

      R.id.more -> {
        val dialog = dialogController ?: return
        dialog.showOptionsMenu(this, speedLabelRes)
      }

      R.id.like -> {
        videoFileController?.toggleLike(this)
      }

      R.id.remove -> {
        videoFileController?.removeVideo(this)
      }

      R.id.unsubscribe -> {
        videoFileController?.unsubscribeFromOwner(this)
      }

      R.id.subscribe -> {
        val video = videoFileController?.video
        if (video != null) {
          if (video.subscribed) {
            // A positive ownerId uses the friend-cancel text; any other id uses the unsubscribe
            // text.
            val text = if (video.ownerId > 0) {
              resources.getString(R.string.profile_friend_cancel)
            } else {
              resources.getString(R.string.profile_unsubscribe)
            }
            dialogController?.confirmUnsubscribe(this, text)
          } else {
            videoFileController?.subscribeToOwner(this)
          }
        }
      }

      else -> {
        // Any id not matched above is treated as a video quality id.
        videoView?.setQualityFromId(menuItem)
      }
    }
  }

  override fun onBackPressed() {
    closeWithAnimation()
  }

  override fun onVideoChanged(newVideo: VideoFile) {
    if (isActiveForMenu) {
      invalidateOptionsMenu()
    }
  }

  override fun dismiss() {
    closeWithAnimation()
  }

  override fun onCloseRequested() {
    closeWithAnimation()
  }

  override fun onSwipeDismiss() {
    closeWithAnimation()
  }

  fun onPlayPositionChanged(position: Int) {
    autoPlay?.onPositionChanged(position)
  }

  /**
   * Stops reporting alive once the activity is finishing.
   */
  override fun isAlive(): Boolean {
    return !isFinishing
  }

  /**
   * A swipe keeps the UI visible; a cancelled swipe schedules hiding again.
   */
  override fun onSwipeStart() {
    videoView?.cancelHideUi()
  }

  override fun onSwipeCancel() {
    videoView?.scheduleHideUi()
  }

  override fun setVolume(volume: Float) {
    autoPlay?.player?.volume = volume
  }

  override fun getVolume(): Float {
    // Reports zero volume when there is no controller or no player.
    val volume = if (autoPlay == null || autoPlay!!.player == null) {
      0.0f
    } else {
      autoPlay!!.player!!.volume
    }
    return volume
  }

  override fun onAutoPlayReady(autoPlay: Media, view: VideoPlayer2) {
    // A started controller is bound to the view right away; otherwise only its pending-load flag
    // is cleared.
    if (autoPlay.isStarted) {
      autoPlay.bindView(view)
      return
    }
    autoPlay.isPendingLoad = false
  }

  /**
   * Requires autoPlay to be set, since the cast does not accept null.
   */
  override fun getAutoPlayInterface(): Media = autoPlay as Media

  override fun onFinished() {
    this.wasPlayingBeforeMenu = autoPlay?.player?.isPlaying == true
  }

  override fun onUiVisibilityChanged(fullscreen: Boolean) {
    presenter.setFullscreen(fullscreen)
  }

  override fun onPlaybackRequested() {
    // Requests focus and, if no speed has been picked yet, defaults the label to normal speed.
    presenter.requestFocus()
    if (speedLabelRes == null) {
      speedLabelRes = R.string.video_playback_speed_normal
    }
  }

  override fun onAutoPlayStarted(autoPlay: Media) {
    // The label is reset to normal before the null-player check, so it changes even when nothing
    // is attached.
    this.speedLabelRes = R.string.video_playback_speed_normal

    val autoPlay2 = autoPlay as VideoPlaybackController
    val player = autoPlay2.player
    if (player == null) {
      return
    }

    videoView?.let { videoView ->
      val size = player.videoSize
      // The video update and play-button refresh are posted to the view, while the size and
      // surface attachment happen at once.
      videoView.post {
        videoView.onVideoChanged(autoPlay2.video)
        videoView.updatePlayButtonImage()
      }
      videoView.setVideoSize(size.width, size.height)
      player.attachView(videoView.videoView)
    }
  }

  /**
   * Fades the view alpha, volume, video-view alpha and background alpha to zero over 400 ms. Both
   * end and cancel finish the activity, and it finishes at once if either view is missing.
   */
  private fun closeWithAnimation() {
    val videoView = videoView
    val swipe = swipeLayout
    if (videoView == null || swipe == null) {
      finishImmediately()
    } else {
      videoView.clearAnimation()
      val anim = AnimatorSet()
      anim.playTogether(
        ObjectAnimator.ofFloat(videoView, View.ALPHA, videoView.alpha, 0f),
        ObjectAnimator.ofFloat(swipe, SwipeLayout.VOLUME, swipe.volume, 0f),
        ObjectAnimator.ofFloat(swipe, SwipeLayout.VIDEO_VIEWS_ALPHA, swipe.videoViewsAlpha, 0f),
        ObjectAnimator.ofInt(swipe, SwipeLayout.BACKGROUND_ALPHA, swipe.backgroundAlpha, 0)
      )
      anim.addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) {
          finishImmediately()
        }

        override fun onAnimationCancel(animation: Animator?) {
          finishImmediately()
        }
      })
      anim.duration = 400
      anim.start()
    }
  }

  private fun finishImmediately() {
    // The swipe layout is emptied before finish.
    swipeLayout?.removeAllViews()
    finish()
  }

  override fun resumePlayback() {
    videoView?.startPlayback(false)
  }

  override fun pausePlayback() {
    videoView?.pausePlayback()
  }

  /**
   * Blocking is reported while the controller is active.
   */
  override fun isBlocked(): Boolean {
    val item = autoPlay
    return item != null && item.isActive
  }

  override fun isPlaying(): Boolean {
    return videoView?.isActive() == true
  }

  /**
   * Shows the player UI for both values of paused.
   */
  override fun setPaused(paused: Boolean) {
    videoView?.setUIVisibility(true)
  }

  /**
   * Resetting only reschedules the UI auto-hide.
   */
  override fun resetPlayer() {
    videoView?.scheduleHideUi()
  }

  override fun getAdSession(): Media? = autoPlay

  /** The player applies the quality picked in the seek view's menu. */
  override fun onQualityChanged(quality: Int) {
    autoPlay?.selectQuality(quality)
  }

  override fun onAutoPlayAttached(autoPlay: Media) {}

  override fun onCloseAnimationEnd(autoPlay: Media) {}

  /**
   * Content is never reported as scrolled and swiping is never disabled, so the swipe layout can
   * always dismiss.
   */
  override fun isContentScrolled(): Boolean = false

  override fun isSwipeDisabled(): Boolean {
    return false
  }

  // Menu is only refreshed while the activity is still alive.
  private val isActiveForMenu: Boolean
    get() = !isFinishing
}
