/*
 * Draws and drives the call screen, in a full-screen form or a minimized form chosen once at
 * construction by isMinimized. Input goes out through clicks, swipe handlers and a gesture
 * detector that call VoipViewModel. State comes back through EventBus update events, each of which
 * runs updateUi. updateUi rebuilds visibility, text, photos and animations from VoipViewModel each
 * time, and gets help from updateClipToOutline, which grows the local video thumbnail to fill the
 * view when there is no remote video and shrinks it back when remote video appears.
 * onAttachedToWindow and onDetachedFromWindow pair up the event subscription, the camera surface
 * and the render windows, so attach must come before any update arrives.
 */
package com.vk.voip

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.vk.attachpicker.jni.Native
import com.vk.attachpicker.util.HintFader
import com.vk.rxbinding.EventBus
import com.vk.core.ui.Font
import com.vk.core.util.Screen
import com.vk.imageloader.ImageSize
import com.vk.imageloader.postprocessors.BlurPostprocessor
import com.vk.imageloader.view.VKImageView
import com.vk.voip.VoipViewModel.State
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.dalromex.log.VoipLogger
import org.webrtc.videoengine.RenderView
import org.webrtc.videoengine.VideoCapture
import sova.x.R
import sova.app.utils.L

/**
 * Экран звонка.
 */
class VoipCallView(context: Context, val isMinimized: Boolean) : FrameLayout(context) {

    // Параметры.

    private val thumbSizePercent = 25f
    /**
     * Thumbnail size as a percent of screen width and height in the minimized form, used in place
     * of thumbSizePercent.
     */
    private val minimizedSizePercent = 10f
    /**
     * Peak alpha of the pulsing swipe arrows; updateUi builds the lower steps 0.24 and 0.12 from
     * it by halving and quartering.
     */
    private val pulseStartScale = 0.48f
    /**
     * Used as an alpha, not a distance: on ACTION_DOWN the other call button fades to 0.3.
     */
    private val swipeThreshold = 0.3f
    /**
     * Used as the camera depth of the 3D flip rotation in toggleThumbFlip, not as a swipe limit.
     */
    private val maxSwipeOffset = 100f
    /**
     * Translucent dark tint laid over blurred images, both by the blur postprocessor and by
     * updateBlurredSnapshot.
     */
    private val shadeColor = 0x8F000000.toInt()
    /**
     * True from the start of a small-thumbnail camera flip until its completion callback, and it
     * blocks a second toggleThumbFlip.
     */
    private var animatingSwap = false
    private val scaleAnimDuration = 250L
    /**
     * Stays unused here.
     */
    private val fadeAlpha = 0.6f
    private val swipeDuration = 250L
    private val uncheckedColor = Color.WHITE
    private val checkedColor = Color.BLACK
    /**
     * While true, updateUi returns early so it does not change views in the middle of the flip
     * animation.
     */
    private var flipInProgress = false


    // Вью.

    private val vkLogoView: ImageView
    private val tooltipView: TextView
    private val tooltipHelper: HintFader
    private val arrowOne: View
    private val arrowTwo: View
    private val arrowThree: View
    private val arrowFour: View
    private val arrowFive: View
    private val arrowSix: View
    private val peerNameView: TextView
    private val subtitleView: TextView
    private val peerPhotoView: VKImageView
    private val bigBlurredPhotoView: VKImageView
    private val acceptButton: View
    private val declineButton: View
    private val micButton: ImageView
    private val camButton: ImageView
    private val loudspeakerButton: ImageView
    private val bigRenderContainer: FrameLayout
    private val bigRenderView: RenderView
    private val thumbRenderContainer: FrameLayout
    private val thumbRenderView: RenderView
    private val switchCameraButton: ImageView
    private val shieldButton: ImageView
    /**
     * Declared var because, halfway through the flip, thumbPreview and thumbPreviewFlip swap
     * references, so each name always points at the view that is currently shown.
     */
    private var thumbPreview: ImageView
    private var thumbPreviewFlip: ImageView
    private val arrowsContainer: ViewGroup
    private val cameraSurface: SurfaceView
    private val scrimTop: View
    private val scrimBottom: View

    private val minimizedNameView: TextView
    private val minimizedSubtitleView: TextView
    private val minimizedProgressView: ImageView
    private val minimizedPhotoView: VKImageView
    private val minimizedPhotoContainer: ViewGroup
    private val fullscreenMinimizedButton: ImageView
    private val dropCallMinimizedButton: ImageView
    private val declineOngoingButton: ImageView
    private val bottomButtonsContainer: View
    private val controlsContainer: FrameLayout
    private val backButton: View
    private val callbackActionsContainer: FrameLayout
    private val topPanelContainer: ViewGroup

    private val peerPhotoContainer: FrameLayout
    private val peerPhotoCircleOne: View
    private val peerPhotoCircleTwo: View
    /**
     * Pulse of the two rings behind the peer photo; it restarts itself through its end listener
     * while the call state calls for it.
     */
    val bgCirclesAnimator = AnimatorSet()

    // Настройки.

    private var controlsHidden = false
    /**
     * Duration of the 3D flip rotation in milliseconds.
     */
    private val flipDuration = 250
    /**
     * Last measured height of the top panel; the layout listener compares against it so the photo
     * offset is only recomputed when the height really changes.
     */
    var topPanelHeight = 0

    /**
     * Вызывается, когда звонок перешёл в состояние Idle.
     */
    var closeCallback: (() -> Unit)? = null
    /**
     * Snapshot from the previous camera toggle, shown on the back side of the next flip; it stays
     * unset until the first toggle, so every read checks isInitialized.
     */
    private lateinit var previousBitmap: Bitmap
    private lateinit var snapshotBitmap: Bitmap
    private var touchDownX = 0f
    private var stateDisposable: Disposable? = null
    /**
     * False during the first updateUi so the initial visibilities apply instantly; updateUi sets
     * it true at its end, and later changes animate.
     */
    private var animateVisibility = false
    /**
     * Makes sure the incoming-call scale-in of the buttons and the top panel slide run only once
     * per view.
     */
    private var bgCirclesStarted = false
    /**
     * Records that this view set the camera surface, so detach clears only a surface it set
     * itself.
     */
    private var cameraSurfaceSet = false

    /**
     * Remote-video state seen by the previous updateClipToOutline call; null before the first
     * call, and then the expand runs without animation.
     */
    private var wasClipped: Boolean? = null
    /**
     * True while the thumbnail is expanded to fill the view; it changes tap handling and hides the
     * switch-camera button.
     */
    private var controlsHiddenFlag = false
    /**
     * Blocks a new expand or shrink while one is animating; it is cleared in the onEnd callback of
     * animateScale.
     */
    private var clipAnimating = false

    /**
     * Starts as an empty string, so the first peerPhoto value that differs from it triggers a load
     * in updateUi.
     */
    var loadedPhotoUri: String? = ""
    var loadedBigPhotoUri: String? = ""

    /**
     * Вызывается при нажатии на кнопку "Назад".
     */
    var pipCallback: (() -> Unit)? = null

    /**
     * Чтобы приходил callback на нажатие на иконку безопаности
     */
    var showShieldCallback: ((phrase: String) -> Unit)? = null

    /**
     * Top system inset from fitSystemWindows, added in updatePeerPhotoOffset.
     */
    var topInset = 0

    val thumbTouchOverlay: View
        get() = findViewById<View>(R.id.thumb_touch_overlay)

    val bigTouchOverlay: View
        get() = findViewById<View>(R.id.big_touch_overlay)

    /**
     * The call button being dragged; while it is set, touches on the other button are ignored. It
     * is cleared when the snap-back animation ends.
     */
    private var activeTouchView: View? = null

    /**
     * Created once and reused for the arrow pulse; updateUi cancels it when the incoming-call
     * swipe is not shown.
     */
    private var thumbAnimator: AnimatorSet? = null

    /**
     * Set once the camera tooltip appears, so it is shown at most once per view and later touches
     * hide it.
     */
    private var tooltipShown = false

    /**
     * Order matters: every findViewById depends on the layout inflated just below, and every val
     * view field must be assigned here before use.
     */
    init {
        // Инициализируем класс-обертку для VoIP.
        VoipWrapper.init()

        background = ColorDrawable(0xFF71757A.toInt())
        LayoutInflater.from(context).inflate(R.layout.voip_call, this)

        vkLogoView = findViewById(R.id.iv_vk_logo)
        tooltipView = findViewById(R.id.tv_video_tooltip)
        tooltipHelper = HintFader(tooltipView)
        arrowOne = findViewById(R.id.iv_arrow_1)
        arrowTwo = findViewById(R.id.iv_arrow_2)
        arrowThree = findViewById(R.id.iv_arrow_3)
        arrowFour = findViewById(R.id.iv_arrow_4)
        arrowFive = findViewById(R.id.iv_arrow_5)
        arrowSix = findViewById(R.id.iv_arrow_6)
        peerNameView = findViewById(R.id.tv_peer_name)
        peerNameView.typeface = Font.Bold.typeface()
        subtitleView = findViewById(R.id.tv_subtitle)
        peerPhotoView = findViewById(R.id.iv_peer_photo)
        bigBlurredPhotoView = findViewById(R.id.iv_peer_big_blurred_photo)
        // Blurs the large background photo by Screen.dp(10) and tints it with shadeColor.
        bigBlurredPhotoView.setPostprocessor(
            BlurPostprocessor(
                Screen.dp(10),
                shadeColor
            )
        )

        acceptButton = findViewById(R.id.btn_accept)
        declineButton = findViewById(R.id.btn_decline)
        // While an incoming call rings, a plain click does nothing; hanging up then needs the
        // swipe handled below. In any other state a click declines or hangs up.
        declineButton.setOnClickListener {
            if (VoipViewModel.currentState != State.ReceivingCallFromPeer) {
                VoipViewModel.declineOrHang()
            }
        }

        // The accept offset is the translation that centres the button in its parent. Example:
        // parent width 1080, button width 200, left 100 gives 540 - 100 - 100 = 340.
        acceptButton.setOnTouchListener { hoveringChild, event ->
            handleThumbTouch(hoveringChild, declineButton, event, ((hoveringChild.parent as View).width / 2f - hoveringChild.width / 2f - hoveringChild.left), {
                VoipViewModel.acceptIncoming()
            })
        }

        // Same formula for decline; a button on the right side gets a negative offset, for example
        // left 780 gives 540 - 100 - 780 = -340, so it slides left.
        declineButton.setOnTouchListener { hoveringChild, event ->
            handleThumbTouch(hoveringChild, acceptButton, event, ((hoveringChild.parent as View).width / 2f - hoveringChild.width / 2f - hoveringChild.left), {
                VoipViewModel.declineOrHang()
            })
        }

        micButton = findViewById(R.id.btn_disable_mic)
        micButton.setOnClickListener {
            VoipViewModel.toggleOutgoingAudio()
        }

        camButton = findViewById(R.id.btn_cam)
        camButton.setOnClickListener {
            // Inverts the current local video state.
            VoipViewModel.changeOutgoingVideo(!VoipViewModel.isVideoActive())
        }

        loudspeakerButton = findViewById(R.id.btn_loudspeaker)
        loudspeakerButton.setOnClickListener {
            VoipViewModel.toggleLoudspeaker()
        }

        bigRenderContainer = findViewById(R.id.fl_render_container_big)
        // Both render views go in at index 0, so they sit below any other children of their
        // containers.
        bigRenderView = RenderView(context, true)
        bigRenderContainer.addView(bigRenderView, 0)

        thumbRenderContainer = findViewById(R.id.fl_render_container_thumb)
        thumbRenderView = RenderView(context, true)
        thumbRenderContainer.addView(thumbRenderView, 0)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Rounded clipping is on by default; updateClipToOutline later turns it off when the
            // thumbnail fills the view and back on when it shrinks.
            thumbRenderContainer.clipToOutline = true
        }
        switchCameraButton = findViewById(R.id.iv_switch_camera)
        shieldButton = findViewById(R.id.iv_shield)
        shieldButton.setOnClickListener {
            onShieldClicked()
        }

        thumbPreview = findViewById(R.id.iv_thumb_preview)
        thumbPreviewFlip = findViewById(R.id.iv_thumb_preview_flip)
        arrowsContainer = findViewById(R.id.ll_arrows)

        // Taps mean different things by mode. With a small thumbnail, a single tap up flips the
        // camera. With the thumbnail expanded, a confirmed single tap toggles the controls and a
        // double tap flips the camera.
        val thumbGestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true claims the gesture from its first event, so the detector also
            // receives the later events needed for taps and double taps.
            override fun onDown(e: MotionEvent): Boolean {
                return true
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                if (!controlsHiddenFlag) toggleThumbFlip()

                return true
            }

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (controlsHiddenFlag) {
                    setControlsAreHidden(!controlsHidden)
                }
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                if (controlsHiddenFlag) toggleThumbFlip()

                return true
            }
        })
        thumbTouchOverlay.setOnTouchListener { _, event -> thumbGestureDetector.onTouchEvent(event) }

        // Outside the thumbnail, a tap shows or hides the controls; updateUi hides them only while
        // remote video is active.
        bigTouchOverlay.setOnClickListener {
            setControlsAreHidden(!controlsHidden)
        }
        cameraSurface = findViewById(R.id.voip_camera_surface)
        scrimTop = findViewById(R.id.scrim_top)
        scrimBottom = findViewById(R.id.scrim_bottom)

        // Example on a 1080 x 1920 screen: the full form gives a 270 x 480 thumbnail and the
        // minimized form gives 108 x 192, with both axes rounded separately.
        val size: Float = if (isMinimized) {
            minimizedSizePercent
        } else {
            thumbSizePercent
        }

        val width = Math.round(Screen.width() * size / 100f)
        val height = Math.round(Screen.height() * size / 100f)

        thumbRenderContainer.layoutParams.width = width
        thumbRenderContainer.layoutParams.height = height

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The outline uses the width and height computed here, not the view's current size, so
            // the rounded corners match the initial thumbnail size.
            thumbRenderContainer.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if(!isMinimized) L.d(TAG, "setting outline  " + width +", " + height)
                        outline.setRoundRect(0, 0, width, height, me.brasavel.appkit.utils.Dimens.dp(8f).toFloat())
                    }
                }
            }
        }

        minimizedNameView = findViewById(R.id.tv_peer_name_minimized)
        minimizedSubtitleView = findViewById(R.id.tv_subtitle_minimized)
        minimizedProgressView = findViewById(R.id.iv_progress_minimized)
        minimizedProgressView.setImageDrawable(ProgressDrawable(Color.WHITE))
        minimizedPhotoView = findViewById(R.id.iv_peer_photo_minimized)
        minimizedPhotoContainer = findViewById(R.id.fl_peer_photo_min)
        fullscreenMinimizedButton = findViewById(R.id.iv_fullscreen_minimized)
        dropCallMinimizedButton = findViewById(R.id.iv_drop_call_minimized)
        // Both minimized buttons are only shown while remote video is active; the whole-view click
        // below covers the other case.
        fullscreenMinimizedButton.setOnClickListener { VoipViewModel.showCallUIOnScreen(this.context, true) }
        dropCallMinimizedButton.setOnClickListener { VoipViewModel.declineOrHang() }

        declineOngoingButton = findViewById(R.id.btn_decline_ongoing)
        declineOngoingButton.setOnClickListener { VoipViewModel.declineOrHang() }

        bottomButtonsContainer = findViewById(R.id.ll_bottom_buttons)
        controlsContainer = findViewById(R.id.fl_controls)
        backButton = findViewById(R.id.btn_back)
        backButton.setOnClickListener { pipCallback?.invoke() }

        callbackActionsContainer = findViewById(R.id.fl_callback_actions)
        val cancelCallbackButton = findViewById<ImageView>(R.id.btn_cancel)
        cancelCallbackButton.setOnClickListener {
            // Passes 0 to scheduleCallTimeout from the busy-state panel.
            VoipViewModel.scheduleCallTimeout(0)
        }
        val callbackButton = findViewById<ImageView>(R.id.btn_callback)
        callbackButton.setOnClickListener {
            // Throws if currentPeer is null.
            VoipViewModel.startCall(VoipViewModel.currentPeer!!, "from_busy_state")
        }
        // Инициализируем параметры анимации.
        topPanelContainer = findViewById(R.id.ll_top)
        peerPhotoContainer = findViewById(R.id.fl_peer_photo)
        peerPhotoCircleOne = findViewById(R.id.peer_photo_bg_circle_one)
        peerPhotoCircleTwo = findViewById(R.id.peer_photo_bg_circle_two)
        // Ring one grows to 1.3 and fades out over 1100 ms; ring two grows to 1.15 over 1400 ms.
        // The set therefore ends after 1400 ms.
        with(mutableListOf(
            ObjectAnimator.ofFloat(peerPhotoCircleOne, "scaleX", 1.3f).apply {
                duration = 1100
            },
            ObjectAnimator.ofFloat(peerPhotoCircleOne, "scaleY", 1.3f).apply {
                duration = 1100
            },
            ObjectAnimator.ofFloat(peerPhotoCircleOne, "alpha", 0f).apply {
                duration = 1100
            },
            ObjectAnimator.ofFloat(peerPhotoCircleTwo, "scaleX", 1.15f).apply {
                duration = 1400
            },
            ObjectAnimator.ofFloat(peerPhotoCircleTwo, "scaleY", 1.15f).apply {
                duration = 1400
            },
            ObjectAnimator.ofFloat(peerPhotoCircleTwo, "alpha", 0f).apply {
                duration = 1400
            })) {
            bgCirclesAnimator.playTogether(this as List<Animator>)
        }
        // On end, whether natural or forced by end(), the next check is posted 600 ms later.
        // updateBgCirclesAnimation then restarts the set only if the state still calls for it,
        // which gives a 1400 ms pulse with a 600 ms gap.
        bgCirclesAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animator: Animator) {
                peerPhotoCircleOne.clearAnimation()
                peerPhotoCircleTwo.clearAnimation()
                postDelayed({
                    updateBgCirclesAnimation()
                }, 600)
                VoipLogger.log(TAG, "BG circles animator: onEnd")
            }
        })

        // The minimized form drops the bottom buttons and top panel and keeps the thumbnail 4dp
        // from the top and right edges.
        if (isMinimized) {
            bottomButtonsContainer.visibility = View.GONE
            findViewById<View>(R.id.fl_top_panel).visibility = View.GONE
            with (thumbRenderContainer.layoutParams as ViewGroup.MarginLayoutParams) {
                topMargin = Screen.dp(4)
                rightMargin = Screen.dp(4)
            }
            scrimTop.animateVisibilityOf(false)
            this.setOnClickListener {
                // With remote video active the fullscreen button handles this, so the whole-view
                // click only opens the full screen when there is no remote video.
                if (!VoipViewModel.isRemoteVideoActive()) VoipViewModel.showCallUIOnScreen(this.context, true)
            }
        } else {
            topPanelContainer.addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                val newHeight = bottom - top
                if(topPanelHeight != newHeight) {
                    topPanelHeight = newHeight
                    updatePeerPhotoOffset()
                }
            }
        }
    }

    /**
     * No-op when the value is unchanged, so repeated taps with the same result do not re-run
     * updateUi.
     */
    private fun setControlsAreHidden(controlsHidden: Boolean) {
        if (this@VoipCallView.controlsHidden != controlsHidden) {
            this@VoipCallView.controlsHidden = controlsHidden

            updateUi()
        }
    }

    fun updatePeerPhotoOffset() {
        // Moves the photo up when the top panel plus inset reaches into a 260dp photo area centred
        // on the screen. Example with top panel 500, inset 60, translation 0, screen height 1920,
        // and Screen.dp(260) and Screen.dp(11) of 780 and 33: 560 - 960 + 390 + 33 = 23, so it
        // moves by 23.
        val movedUpBy = (topPanelHeight + topPanelContainer.translationY + topInset) - Screen.height() / 2 + Screen.dp(260) / 2 + Screen.dp(11)
        // A value of zero or less leaves the previous translation in place. animateScale also
        // resets translationX to 0 and scale to 1.
        if(movedUpBy > 0) peerPhotoContainer.animateScale(x = 0f, y = movedUpBy, scaleX = 1f, scaleY = 1f)
    }

    /**
     * Called from updateUi and from the animator's end listener. The isRunning checks keep
     * repeated calls from restarting or ending the set twice.
     */
    fun updateBgCirclesAnimation() {
        if (isMinimized) return
        val state = VoipViewModel.currentState
        // Анимировать надо только на экране "вам звонят" или "идет соединение"
        if (state == State.ReceivingCallFromPeer || state == State.CallingPeer || state == State.Connecting) {
            // Запускаем, если анимация ещё не идёт
            if (!bgCirclesAnimator.isRunning) {
                bgCirclesAnimator.start()
                VoipLogger.log(TAG, "BG circles animator: start")
            }
        } else {
            // На всех остальных экранах анимация не нужна.
            if (bgCirclesAnimator.isRunning) {
                VoipLogger.log(TAG, "BG circles animator: end")
                bgCirclesAnimator.end()
            }
        }
    }

    /**
     * An empty phrase means nothing is shown, which matches updateUi hiding the shield in that
     * case.
     */
    fun onShieldClicked() {
        val phrase = VoipViewModel.encryptionPhrase

        if (phrase.isNotEmpty()) {
            showShieldCallback?.invoke(phrase)
        }
    }

    /**
     * The full form pushes the thumbnail below the status bar (80dp plus the top inset) and
     * returns false, so the insets are not consumed. The minimized form returns true and ignores
     * them.
     */
    override fun fitSystemWindows(insets: Rect?): Boolean {
         if (!isMinimized) {
             val params = thumbRenderContainer.layoutParams as ViewGroup.MarginLayoutParams
             with(params) {
                 topMargin = Screen.dp(TOP_MARGIN_DP) + insets!!.top
             }
             thumbRenderContainer.layoutParams = params
             this.topInset = insets!!.top
             updatePeerPhotoOffset()
             return false
         }
         return true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        L.d(TAG, "OnSizeChanged $w, $h")
        super.onSizeChanged(w, h, oldw, oldh)
        // Posted so the expand or shrink runs after the new size is laid out. Passing true forces
        // it to re-apply instantly.
        this.post {
            updateClipToOutline(true)
        }
    }

    /**
     * Drags one call button horizontally between 0 and acceptXoffset. Releasing exactly at the
     * limit, which clamping makes reachable, fires acceptCallback after swipeDuration; any other
     * release animates back. It always returns false, so the view's own click handling still gets
     * the events.
     */
    private fun handleThumbTouch(
        hoveringChild: View,
        draggedChild: View,
        event: MotionEvent,
        acceptXoffset: Float,
        acceptCallback: () -> Unit
    ): Boolean {
        // Двигать в любом случае можно только одну кнопку.
        if (VoipViewModel.currentState != State.ReceivingCallFromPeer || (activeTouchView != null && activeTouchView != hoveringChild)) return false


        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Raw screen coordinates are used because the button's own translation changes its
                // local coordinates during the drag.
                touchDownX = event.rawX
                activeTouchView = hoveringChild

                animateAlpha(draggedChild, swipeThreshold)
            }

            MotionEvent.ACTION_MOVE -> {
                // Example with offset 340: a drag of 500 clamps to 340, a drag of -50 clamps to 0,
                // and 120 stays 120.
                hoveringChild.translationX = clampOffset(event.rawX - touchDownX, acceptXoffset, 0f)
                handleArrows(hoveringChild)
            }

            else -> {
                // Кнопку дотянули до конца - срабатывает действие, иначе возвращаем ее на место.
                if (hoveringChild.translationX == acceptXoffset) {
                    // Pauses the arrow pulse while the action is pending.
                    thumbAnimator?.pause()
                    postDelayed({
                        acceptCallback()
                        // After accepting, the decline button fades back in. After declining, it
                        // stays faded.
                        if (hoveringChild == acceptButton) {
                            animateAlpha(draggedChild, 1f)
                        }
                        animateAlpha(arrowsContainer, 0f)
                    }, swipeDuration)
                } else {
                    ObjectAnimator.ofFloat(hoveringChild, "translationX", 0f).apply {
                        this.interpolator = AccelerateInterpolator()
                        duration = swipeDuration
                        addUpdateListener {
                            handleArrows(hoveringChild)
                        }

                        addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                super.onAnimationEnd(animation)
                                // The lock on the other button is only released once the snap-back
                                // finishes.
                                activeTouchView = null
                            }
                        })
                    }.start()
                    animateAlpha(draggedChild, 1f)
                }
            }
        }

        // Not consuming the event lets the button's click listener also run; for decline, that
        // listener ignores the ringing state.
        return false
    }

    private fun handleArrows(hoveringView: View) {
        // Скрываем стрелки, которые перетаскиваемая кнопка уже прошла.
        val donePullingLocation = IntArray(2)
        hoveringView.getLocationOnScreen(donePullingLocation)
        // Uses the right edge of the dragged button on screen.
        val donePullingRight = donePullingLocation[0] + hoveringView.width
        setArrowVisibility(donePullingRight, arrowOne, hoveringView == acceptButton)
        setArrowVisibility(donePullingRight, arrowTwo, hoveringView == acceptButton)
        setArrowVisibility(donePullingRight, arrowThree, hoveringView == acceptButton)
        setArrowVisibility(donePullingRight, arrowFour, hoveringView == acceptButton)
        setArrowVisibility(donePullingRight, arrowFive, hoveringView == acceptButton)
        setArrowVisibility(donePullingRight, arrowSix, hoveringView == acceptButton)
    }

    private fun setArrowVisibility(donePullingRight: Int, animatedArrowView: View, accept: Boolean) {
        val gonePullingLocation = IntArray(2)
        animatedArrowView.getLocationOnScreen(gonePullingLocation)
        val gonePullingRight = gonePullingLocation[0] + animatedArrowView.width / 2
        // For the accept button, arrows whose midpoint is at or left of its right edge are hidden.
        // For the decline button, arrows whose midpoint is at or right of that edge are hidden.
        // INVISIBLE keeps the arrow row's layout fixed.
        animatedArrowView.visibility = if ((accept && donePullingRight >= gonePullingRight) || !accept && donePullingRight <= gonePullingRight) {
            View.INVISIBLE
        } else {
            View.VISIBLE
        }
    }

    /**
     * Fades from the current alpha to the target over 150 ms.
     */
    private fun animateAlpha(view: View, alpha: Float) {
            ObjectAnimator.ofFloat(view, "alpha", alpha).apply {
                duration = 150
            }.start()
    }

    /**
     * Создает настройки анимации по исчезновению и появлению указанной вью.
     *
     * @param view   вью, которую необходимо анимировать
     * @param alpphas параметры alpha, например 1.0 -> 0.5 -> 1.0.
     * @return настроенный объект анимации
     */
    private fun createPulseAnimator(view: View, vararg alpphas: Float): ValueAnimator {
               return ObjectAnimator.ofFloat(view, "alpha", *alpphas).apply {
                   interpolator = LinearInterpolator()
                   duration = 1000
                   repeatMode = ValueAnimator.RESTART
                   // Steps through the given alpha values linearly each second and restarts
                   // forever, until cancelled or paused.
                   repeatCount = ValueAnimator.INFINITE
               }
    }

    /**
     * При нажатии на тумбу большое окно заменяется на размытую картинку. Делаем эту картинку.
     */
    private fun updateBlurredSnapshot() {
        // Captures the current thumbnail frame, blurs it with radius 50 and darkens it with
        // shadeColor. toggleThumbFlip shows the result while the camera switches.
        snapshotBitmap = thumbRenderView.bitmap
        Native.blurBitmap(snapshotBitmap, 50)
        val flipCanvas = Canvas(snapshotBitmap)
        val backgroundColorPaint = Paint().apply {
            color = shadeColor
        }
        flipCanvas.drawRect(0f, 0f, flipCanvas.width.toFloat(), flipCanvas.height.toFloat(), backgroundColorPaint)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Only UpdateEvent instances pass, and they are handled on the main thread because
        // updateUi touches views.
        stateDisposable = EventBus.instance.observe()
            .filter { it is VoipViewModel.UpdateEvent }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                updateUi()
            }

        // When the view model uses an external camera surface, this view leaves the surface alone;
        // cameraSurfaceSet records whether it took it.
        if (!VoipViewModel.usesExternalCameraSurface()) {
            VideoCapture.SetSurfaceForCamera(context, true, cameraSurface)
            cameraSurfaceSet = true
        }

        // Paired with removePreviewWindows in onDetachedFromWindow.
        VoipWrapper.addPreviewWindows(bigRenderView, thumbRenderView)

        updateUi()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Stops updates after detach so updateUi never runs on a detached view.
        stateDisposable?.dispose()

        if (cameraSurfaceSet) {
            if (!VoipViewModel.usesExternalCameraSurface()) {
                VideoCapture.SetSurfaceForCamera(context, true, null)
                cameraSurfaceSet = false
            }
        }

        VoipWrapper.removePreviewWindows(bigRenderView, thumbRenderView)
    }

    /**
     * Обновить UI, взависимости от состояния VoIP.
     */
    fun updateUi() {
        // Idle ends the screen: closeCallback runs and nothing else is updated.
        if (VoipViewModel.currentState == State.Idle) {
            closeCallback?.invoke()
            return
        }
        // The flip completion callback calls updateUi again, so changes skipped here are applied
        // after the flip.
        if (flipInProgress) return

        updateBgCirclesAnimation()

        shieldButton.animateVisibilityOf(VoipViewModel.encryptionPhrase.isNotEmpty() && !isMinimized, withAnimation = animateVisibility)

        arrowsContainer.animateVisibilityOf(!isMinimized && VoipViewModel.currentState == State.ReceivingCallFromPeer)

        // Same condition as the arrow container visibility above.
        val moreArrowsVisible = !isMinimized && VoipViewModel.currentState == State.ReceivingCallFromPeer
        if (!moreArrowsVisible) {
            thumbAnimator?.cancel()
        } else {
            // With pulseStartScale 0.48, offset is 0.24 and secondOffset 0.12. Arrows one and six
            // run 0.48, 0.24, 0.12, 0.24, 0.48, and arrows three and four run the reverse shape.
            // The pairs mirror each other, so brightness sweeps from the outer arrows to the
            // centre and back.
            val offset = pulseStartScale / 2f
            val secondOffset = pulseStartScale / 4f

            if (thumbAnimator == null) {
                thumbAnimator = AnimatorSet()
            }
            thumbAnimator!!.playTogether(
                createPulseAnimator(arrowOne, pulseStartScale, offset, secondOffset, offset, pulseStartScale),
                createPulseAnimator(arrowTwo, offset, pulseStartScale, offset, secondOffset, offset),
                createPulseAnimator(arrowThree, secondOffset, offset, pulseStartScale, offset, secondOffset),
                createPulseAnimator(arrowFour, secondOffset, offset, pulseStartScale, offset, secondOffset),
                createPulseAnimator(arrowFive, offset, pulseStartScale, offset, secondOffset, offset),
                createPulseAnimator(arrowSix, pulseStartScale, offset, secondOffset, offset, pulseStartScale)
            )
            thumbAnimator!!.start()
        }

        // The bottom control row is hidden while ringing, while busy and in the minimized form.
        bottomButtonsContainer.animateVisibilityOf(!VoipViewModel.isRinging() && !VoipViewModel.busy && !isMinimized)

        // The busy panel needs a current peer because its callback button dereferences
        // currentPeer.
        callbackActionsContainer.animateVisibilityOf(VoipViewModel.busy && (VoipViewModel.currentPeer != null) && !isMinimized)

        peerNameView.text = VoipViewModel.fullName()
        minimizedNameView.text = VoipViewModel.peerFirstName()
        minimizedNameView.animateVisibilityOf(!VoipViewModel.isRemoteVideoActive() && isMinimized, withAnimation = this.animateVisibility)

        subtitleView.text = VoipViewModel.statusText
        minimizedSubtitleView.text = VoipViewModel.statusText
        minimizedSubtitleView.animateVisibilityOf(isMinimized && !VoipViewModel.isRemoteVideoActive() && VoipViewModel.currentState == State.InCall)
        minimizedProgressView.animateVisibilityOf(isMinimized && !VoipViewModel.isRemoteVideoActive() && VoipViewModel.currentState != State.InCall)

        // Loads the plain photo only while no cropped big photo is in place; otherwise the big
        // photo loaded below would be replaced. The null postprocessor removes any crop left from
        // that path.
        if (VoipViewModel.peerPhoto() != loadedPhotoUri) {
            if (loadedBigPhotoUri.isNullOrEmpty()) {
                peerPhotoView.setPostprocessor(null)
                peerPhotoView.load(VoipViewModel.peerPhoto())
                bigBlurredPhotoView.load(VoipViewModel.peerPhoto())
                minimizedPhotoView.load(VoipViewModel.peerPhoto())
                loadedPhotoUri = VoipViewModel.peerPhoto()
            }
        }

        // An empty string when there is no photo info, from bigPeerPhoto.
        val bigPhotoUri = bigPeerPhoto
        val smallImageInfo = VoipViewModel.currentPeerPhoto()
        if (!isMinimized && bigPhotoUri != loadedBigPhotoUri && smallImageInfo != null && VoipViewModel.peerPhoto() != null) {

            // Crops the photo to the image info's cropRect and loads a 160dp preview first, then
            // the big image.
            peerPhotoView.setPostprocessor(CropPostprocessor(smallImageInfo.cropRect))

            peerPhotoView.loadWithPreview(Uri.parse(VoipViewModel.peerPhoto()), ImageSize.SIZE_160DP, Uri.parse(bigPhotoUri), ImageSize.BIG)

            loadedBigPhotoUri = bigPhotoUri
        } else if (smallImageInfo == null) {
            // With no photo info, the marker is cleared so the plain-photo branch above can load
            // again.
            loadedBigPhotoUri = ""
        }

        // The photo is shown only without remote video, in whichever form is active.
        peerPhotoContainer.animateVisibilityOf(!VoipViewModel.isRemoteVideoActive() && !isMinimized, withAnimation = animateVisibility)
        minimizedPhotoContainer.animateVisibilityOf(!VoipViewModel.isRemoteVideoActive() && isMinimized, withAnimation = animateVisibility)

        if (VoipViewModel.isVideoActive()) {
            camButton.setImageResource(R.drawable.ic_no_cam_48)
        } else {
            camButton.setImageResource(R.drawable.ic_cam_48)
        }

        // Checked means loudspeaker on; for the mic, checked means outgoing audio is off.
        setButtonChecked(loudspeakerButton, VoipViewModel.loudspeakerOn)
        setButtonChecked(micButton, !VoipViewModel.outgoingAudioEnabled)

        // Accept only exists while ringing; it uses the default instant visibility change.
        acceptButton.animateVisibilityOf(VoipViewModel.isRinging())

        // For an incoming call that is still ringing, the first pass scales in the call buttons,
        // moves the top panel up by 38dp and hides the logo with animation. In every other case,
        // the logo shows only while ringing and the top panel jumps without animation.
        when (VoipViewModel.currentState) {
            State.ReceivingCallFromPeer -> if (VoipViewModel.isRinging()) {
                if (!bgCirclesStarted) {
                    animateScaleIn(0f, 1f, arrayOf<View>(micButton, loudspeakerButton, declineOngoingButton))
                    topPanelContainer.animateScale(x = 0f, y = Screen.dp(BOTTOM_OFFSET_DP).toFloat(), scaleX = 1f, scaleY = 1f)
                    vkLogoView.animateVisibilityOf(false, withAnimation = true, invisible = true)
                    bgCirclesStarted = true
                }
            } else {
                vkLogoView.animateVisibilityOf(VoipViewModel.isRinging(), withAnimation = false, invisible = true)
                topPanelContainer.translationY = if (!VoipViewModel.isRinging()) Screen.dp(BOTTOM_OFFSET_DP).toFloat() else 0f
            }
            else -> {
                vkLogoView.animateVisibilityOf(VoipViewModel.isRinging(), withAnimation = false, invisible = true)
                topPanelContainer.translationY = if (!VoipViewModel.isRinging()) Screen.dp(BOTTOM_OFFSET_DP).toFloat() else 0f
            }
        }
        camButton.animateVisibilityOf(!VoipViewModel.isRinging(), withAnimation = animateVisibility)
        backButton.animateVisibilityOf(!VoipViewModel.isRinging(), withAnimation = animateVisibility)

        // The tooltip shows for an incoming call with remote video and no local video, or for an
        // outgoing call with local video off; an incoming call without remote video never
        // qualifies.
        if (!tooltipShown && !VoipViewModel.isRinging() && !isMinimized) {
            // Incoming and outgoing calls use separate pref keys. The tooltip shows at most once
            // per view, and HintFader.isFirstShow limits it further.
            val prefKey = if (VoipViewModel.incomingCall) "voip_call_cam_inc5" else "voip_call_cam_outg5"

            // (входящий звонок, удаленное видео включено, локальное видео выключено)
            val incomingWithRemoteVideo = VoipViewModel.incomingCall && VoipViewModel.isRemoteVideoActive() && !VoipViewModel.isVideoActive()

            // (входящий звонок или мы отправляем видео)
            val iSendVideo = VoipViewModel.incomingCall || VoipViewModel.isVideoActive()

            if ((incomingWithRemoteVideo || !iSendVideo) && HintFader.isFirstShow(prefKey)) {
                tooltipHelper.show()
                tooltipShown = true
            }
        }

        // Remote video decides whether the big render area is shown.
        bigRenderContainer.animateVisibilityOf(VoipViewModel.isRemoteVideoActive())

        // INVISIBLE rather than GONE keeps the thumbnail container laid out, so its width stays
        // above zero for updateClipToOutline.
        thumbRenderContainer.visibility = if (VoipViewModel.isVideoActive()) View.VISIBLE else View.INVISIBLE
        // The blurred preview covers the thumbnail while local video is muted.
        thumbPreview.animateVisibilityOf(VoipViewModel.videoMuted, withAnimation = true)

        fullscreenMinimizedButton.animateVisibilityOf(isMinimized && !!VoipViewModel.isRemoteVideoActive(), withAnimation = animateVisibility)
        dropCallMinimizedButton.animateVisibilityOf(isMinimized && !!VoipViewModel.isRemoteVideoActive(), withAnimation = animateVisibility)
        // Controls can only be hidden while remote video is active; without it they always show.
        controlsContainer.animateVisibilityOf(!controlsHidden || !VoipViewModel.isRemoteVideoActive(), withAnimation = true)

        // Hidden while the thumbnail fills the view, while controls are hidden, or with a single
        // camera.
        switchCameraButton.animateVisibilityOf(!isMinimized && !controlsHiddenFlag && !controlsHidden && VoipViewModel.hasMultipleCameras(), withAnimation = true)

        // Passing false makes the expand animate when remote video turns off after having been on.
        updateClipToOutline(false)

        animateVisibility = true
    }

    /**
     * A checked button gets a black icon on the checked background; an unchecked button gets a
     * white icon on the unchecked background.
     */
    private fun setButtonChecked(button: ImageView, checked: Boolean) {
        button.setColorFilter(if (checked) checkedColor else uncheckedColor)
        button.background = this.resources.getDrawable(if (checked) R.drawable.voip_button_checked else R.drawable.voip_button_unchecked)
    }

    /**
     * URL of a photo size wide enough for the crop to fill 260dp: the width is Dimens.dp(260f)
     * divided by the crop width, truncated. For example 780 over a crop width of 0.5 gives 1560,
     * and over 2 gives 390.
     */
    val bigPeerPhoto: String
        get() {
            val smallImageInfo = VoipViewModel.currentPeerPhoto()

            if (smallImageInfo != null) {
                val size = (me.brasavel.appkit.utils.Dimens.dp(260f) / smallImageInfo.cropRect.width()).toInt()

                return smallImageInfo.photo.getImageByWidth(size).url
            }

            return ""
        }

    /**
     * Expands or shrinks the local thumbnail. It needs a laid-out thumbnail and no running expand
     * or shrink. jumpToEnd re-applies the current mode without animation even if it is already
     * set.
     */
    private fun updateClipToOutline(jumpToEnd: Boolean) {
        if (thumbRenderContainer.width > 0 && !clipAnimating) {
            // No remote video, so the thumbnail grows to fill the whole view, with its pivot at
            // the top-left so the scale grows toward the bottom right.
            if (!VoipViewModel.isRemoteVideoActive() && (!controlsHiddenFlag || jumpToEnd)) {
                thumbRenderContainer.pivotX = 0f
                thumbRenderContainer.pivotY = 0f

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    L.d("clipToOutline is set to false")
                    thumbRenderContainer.elevation = 0f
                }

                // Set before the animation ends, so taps switch to expanded handling at once.
                controlsHiddenFlag = true
                switchCameraButton.animateVisibilityOf(false, withAnimation = false)

                val windowLocation = IntArray(2)

                thumbRenderContainer.getLocationInWindow(windowLocation)

                clipAnimating = true

                val thumbX = thumbRenderContainer.translationX
                val thumbY = thumbRenderContainer.translationY
                // Example: view width 1080 and thumbnail width 270 give scale 4. A translation of
                // thumbX minus the window x brings the left edge to 0, so a thumbnail at x 780
                // moves by -780.
                val scale: Float = width.toFloat() / thumbRenderContainer.width
                // It animates only when the previous call saw remote video, meaning video just
                // dropped. The first call and forced calls apply the change instantly. Clipping
                // turns off only at the end, so the rounded corners hold while growing.
                thumbRenderContainer.animateScale(thumbX - windowLocation[0], thumbY - windowLocation[1], scale, scale, {
                    clipAnimating = false
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        thumbRenderContainer.clipToOutline = false
                    }
                }, withAnimation = wasClipped == true && !jumpToEnd)
            } else if (VoipViewModel.isRemoteVideoActive() && (controlsHiddenFlag || jumpToEnd)) {
                // Remote video returned: clipping is restored first, then scale and translation
                // animate back to the corner. The end callback restores the shadow elevation and
                // runs updateUi so the switch-camera button and the other flags are re-evaluated.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    L.d("clipToOutline is set to TRUE")
                    thumbRenderContainer.clipToOutline = true
                }
                clipAnimating = true
                thumbRenderContainer.animateScale(x = 0f, y = 0f, scaleX = 1f, scaleY = 1f, onEnd = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        L.d("clipToOutline is set to TRUE")
                        thumbRenderContainer.elevation = Screen.dpFloat(4f).toFloat()
                        updateUi()
                    }
                    clipAnimating = false
                })

                // Cleared right away, before the shrink finishes, so small-thumbnail tap handling
                // applies at once.
                controlsHiddenFlag = false
            }
        }
        // Stored on every call, including calls that skip both branches.
        wasClipped = VoipViewModel.isRemoteVideoActive()
    }
    // Анимация.

    /**
     * @param withAnimation false - если должно отображаться мгновенно, без анимации.
     * @param invisible при скрытии ставить INVISIBLE вместо GONE.
     */
    private fun View.animateVisibilityOf(show: Boolean, withAnimation: Boolean = false, invisible: Boolean = false) {
        // invisible picks INVISIBLE over GONE so a hidden view keeps its space. With animation the
        // change goes through Views.setVisibility; otherwise it is set directly.
        val newVisibility = if (show) View.VISIBLE else if (invisible) View.INVISIBLE else View.GONE
        if (withAnimation) {
            me.brasavel.appkit.utils.Views.setVisibility(this, newVisibility)
            return
        }
        visibility = newVisibility
    }

    /**
     * Scales the first three entries of views from 0 to 1 on both axes over 150 ms together, so
     * the array must hold at least three views.
     */
    private fun animateScaleIn(x: Float, y: Float, views: Array<View>) {
        val animations = mutableListOf<Animator>()
        for (i in 0 until 3) {
            ObjectAnimator.ofFloat(views[i], "scaleX", *floatArrayOf(0f, 1f)).apply {
                duration = 150
            }.also {
                animations.add(it)
            }

            ObjectAnimator.ofFloat(views[i], "scaleY", *floatArrayOf(0f, 1f)).apply {
                duration = 150
            }.also {
                animations.add(it)
            }
        }

        AnimatorSet().apply {
            playTogether(animations)
        }.start()
    }

    /**
     * @param withAnimation false - если должно отображаться мгновенно, без анимации.
     */
    private fun View.animateScale(x: Float, y: Float, scaleX: Float, scaleY: Float, onEnd: (() -> Unit)? = null, withAnimation: Boolean = true) {
        L.d()

        // Animates scale and translation to absolute targets over 250 ms, then calls onEnd.
        // Without animation the values are set at once and onEnd runs synchronously before this
        // returns.
        if (withAnimation) {
            val animatorScX = ObjectAnimator.ofFloat(this, "scaleX", scaleX).apply {
                duration = scaleAnimDuration
            }

            val animatorScY = ObjectAnimator.ofFloat(this, "scaleY", scaleY).apply {
                duration = scaleAnimDuration
            }

            val animatorTranslationX = ObjectAnimator.ofFloat(this, "translationX", x).apply {
                duration = scaleAnimDuration
            }

            val animatorTranslationY = ObjectAnimator.ofFloat(this, "translationY", y).apply {
                duration = scaleAnimDuration
            }

            AnimatorSet().apply {
                playTogether(animatorScX, animatorScY, animatorTranslationX, animatorTranslationY)
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        onEnd?.invoke()
                    }
                })
            }.start()
        } else {
            translationX = x
            translationY = y
            this.scaleX = scaleX
            this.scaleY = scaleY
            onEnd?.invoke()
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Any new touch anywhere on the screen hides the tooltip once it has been shown. The event
        // still goes through normal dispatch.
        if (ev?.action == MotionEvent.ACTION_DOWN && tooltipShown) {
            tooltipHelper.hide()
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Order of the two limits does not matter: they are sorted first, so a negative accept offset
     * such as -340 yields the range -340 to 0.
     */
    private fun clampOffset(offset: Float, offsetLimitA: Float, offsetLimitB: Float): Float {
        val actualMinOffset: Float
        val actualMaxOffset: Float
        if (offsetLimitA > offsetLimitB) {
            actualMinOffset = offsetLimitB
            actualMaxOffset = offsetLimitA
        } else {
            actualMinOffset = offsetLimitA
            actualMaxOffset = offsetLimitB
        }

        return when {
            offset < actualMinOffset -> actualMinOffset
            offset > actualMaxOffset -> actualMaxOffset
            else -> offset
        }
    }

    /**
     * Needs more than one camera, and no flip animation may be in progress. In expanded mode it
     * only swaps snapshots: the preview shows the earlier snapshot and the new one is kept for
     * next time. With a small thumbnail it shows the fresh snapshot and plays the flip, and the
     * back face shows the previous snapshot.
     */
    private fun toggleThumbFlip() {
        if (!animatingSwap && VoipViewModel.hasMultipleCameras()) {
            if(controlsHiddenFlag) {
                updateBlurredSnapshot()
                VoipViewModel.toggleCamera()
                if(::previousBitmap.isInitialized) thumbPreview.setImageBitmap(previousBitmap)
                previousBitmap = snapshotBitmap
            } else {
                animatingSwap = true

                updateBlurredSnapshot()

                // The blurred frame covers the thumbnail while the camera switches underneath.
                thumbPreview.setImageBitmap(snapshotBitmap)

                VoipViewModel.toggleCamera()

                // Releases the animatingSwap lock and applies any UI changes that were skipped
                // during the flip.
                val completedCallback: () -> Unit = {
                    animatingSwap = false
                    updateUi()
                }

                if (!flipInProgress) {
                    flipInProgress = true
                    // The back face shows the previous snapshot when there is one; on the first
                    // flip it keeps whatever image it already has.
                    if(::previousBitmap.isInitialized) thumbPreviewFlip.setImageBitmap(previousBitmap)

                    // Переворачиваем тумбу: на середине поворота меняем превью местами.
                    val startFlip: () -> Unit = {
                        val view: View = thumbRenderContainer
                        val duration = flipDuration
                        val depth = maxSwipeOffset
                        val onHalfFlip: () -> Unit = {
                            val flipView = thumbPreviewFlip
                            thumbPreviewFlip = thumbPreview
                            thumbPreview = flipView
                            thumbPreview.visibility = View.VISIBLE
                            thumbPreviewFlip.visibility = View.GONE
                            previousBitmap = snapshotBitmap
                        }
                        val onFlipEnd: () -> Unit = {
                            flipInProgress = false
                            completedCallback()
                        }
                        val centerX = view.width / 2f
                        val centerY = view.height / 2f
                        val rotation = Rotate3dAnimation(0f, 90f, centerX, centerY, depth, true)
                        rotation.duration = duration.toLong()
                        rotation.fillAfter = true
                        rotation.interpolator = AccelerateInterpolator()
                        rotation.setAnimationListener(VoipUtils.FlipAnimationListener(view, onHalfFlip, centerX, centerY, depth, duration, onFlipEnd))
                        view.startAnimation(rotation)
                    }
                    // Rotates the thumbnail container from 0 to 90 degrees about its centre.
                    // VoipUtils.FlipAnimationListener receives onHalfFlip, the centre, the depth,
                    // the duration and onFlipEnd.
                    startFlip()
                }
            }
        }
    }

    companion object {
        /**
         * Vertical offset of the top panel in dp; negative moves it up.
         */
        private const val BOTTOM_OFFSET_DP = -38
        /**
         * Thumbnail top margin in dp, added to the top system inset in fitSystemWindows.
         */
        private const val TOP_MARGIN_DP = 80
        private const val TAG = "VoipCallView"
    }
}
