/*
 * Runs a full-screen camera screen. The view lazily inflates its controls and its camera layer,
 * creates the camera preview once the permission check passes, and forwards user actions to a
 * CameraUI.Presenter. Those actions come from click handlers, the shutter and tab callbacks, the
 * volume keys and a touch listener attached to the preview. The presenter drives the screen back
 * through the ViewContract overrides, and a shared CameraPositions object keeps the layout in step
 * with the current state and the shutter button. The presenter must be set before setStates,
 * showCommonUI and the delayed camera open, because they dereference it with !!. The two timer
 * subscriptions and any layout listeners that have not fired yet are tracked so that finish and
 * onDestroy can cancel them.
 */
package com.vk.cameraui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.SystemClock
import android.support.v7.app.AlertDialog
import android.view.Display
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.vk.camera.camera1.Camera1View
import com.vk.cameraui.analytics.CameraAnalytics
import com.vk.core.util.TimeoutLock
import com.vk.core.util.ToastUtils
import com.vk.core.util.WindowUtils
import com.vk.cameraui.widgets.BackEditText
import com.vk.cameraui.widgets.MasksWrap
import com.vk.cameraui.widgets.ShutterButton
import com.vk.cameraui.widgets.TabsRecycler
import com.vk.cameraui.widgets.friends.BroadcastFriendsContract
import com.vk.cameraui.widgets.friends.BroadcastFriendsPresenter
import com.vk.cameraui.widgets.friends.BroadcastFriendsView
import com.vk.core.util.Screen
import com.vk.dto.masks.Mask
import com.vk.dto.stories.model.StoryEntryExtended
import com.vk.dto.stories.model.StoryOwner
import com.vk.dto.stories.model.StoryUploadParams
import com.vk.extensions.setOnClick
import com.vk.extensions.setVisible
import com.vk.imageloader.ImageSize
import com.vk.imageloader.view.VKImageView
import com.vk.media.camera.CameraCallbacks
import com.vk.media.recorder.RecorderBase
import com.vk.permission.PermissionHelper
import com.vk.permission.PermissionsConfig
import com.vk.sharing.helper.SharingHelper
import com.vk.stories.CreateStoryActivity
import com.vk.stories.StoryParentView
import com.vk.stories.StoryEditorCallbacks
import com.vk.stories.editor.BaseStoryEditorView
import com.vk.stories.editor.PhotoStoryEditorView
import com.vk.stories.editor.VideoStoryEditorView
import com.vk.stories.util.KeyEventUtils
import com.vk.stories.view.StoryView
import io.reactivex.Observable
import pub.devrel.easypermissions.EasyPermissions
import sova.x.R
import sova.x.live.MasksProvider
import sova.x.live.views.broadcast.BroadcastContract
import sova.x.live.views.broadcast.BroadcastView
import java.io.File
import java.util.HashMap
import java.util.LinkedList
import java.util.concurrent.TimeUnit

/**
 * isBackMode swaps the icons and the close/settings roles of the two top buttons. finishListener
 * receives the flag passed to finish. The shutter, tab and EasyPermissions callbacks are
 * implemented here, so those widgets call straight back into this view.
 */
class CameraUIView(context: Context, private val isBackMode: Boolean, private val finishListener: StoryEditorCallbacks.Listener) : FrameLayout(context), CameraUI.ViewContract, ShutterButton.ClickListener, TabsRecycler.Callback, EasyPermissions.PermissionCallbacks {

    companion object {}

    /**
     * This is the key type of shutterItemsByState. setStates has the presenter fill that map while
     * it builds the shutter item list.
     */
    enum class ShutterStates {
        LIVE,
        STORY,
        LOOP,
        REVERSE,
        SEND_STORY,
        SEND_STORY_IM,
        SEND_LOOP,
        SEND_LOOP_IM,
        SEND_LOOP_PROCESSING,
        SEND_LOOP_STOP,
        SEND_REVERSE,
        START_LIVE
    }

    override var broadcast: BroadcastContract.View? = null
        get() {
            return field
        }
        set(broadcast) {
            field = broadcast
        }

    override var presenter: CameraUI.Presenter? = null
    override var broadcastFriends: BroadcastFriendsContract.Friends? = null
    val liveTitle: String? = null
        get() {
            return field
        }

    override var camera1View: Camera1View? = null

    /**
     * This is how many pixels of vertical drag change the camera zoom level by 1.0 while
     * recording.
     */
    private val zoomScale = Screen.dp(150).toFloat()
    /**
     * A recording drag must travel this far from its starting point before the zoom starts to
     * react.
     */
    private val swipeThreshold = Screen.dp(32).toFloat()
    /**
     * These holders create their locks on the first access through the clickLock and shutterLock
     * delegates declared below the init block.
     */
    private val clickLockHolder = lazy { TimeoutLock(500L) }
    private val shutterLockHolder = lazy { TimeoutLock(300L) }
    /**
     * Views register with this object once they are laid out. After each state or layout change it
     * is asked to update layout, offsets, state and visibility.
     */
    override var positions: CameraPositions = CameraPositions()
    /**
     * These are global-layout listeners that runWhenLaidOut is still waiting on. Each one removes
     * itself when it fires, and onDestroy removes any that never fired.
     */
    val layoutObservers: MutableSet<ViewTreeObserver.OnGlobalLayoutListener> = mutableSetOf()
    /**
     * setStates rebuilds this ordered item list and hands it to the shutter button. toPosition
     * passes this list and the map to the presenter to turn a state index into a shutter item
     * index.
     */
    private var shutterItems = LinkedList<ShutterButton.Item>()
    private var liveNameText: String = ""
    private var liveAuthorText: String = ""
    private val animInterpolator = AccelerateDecelerateInterpolator()
    private val shutterItemsByState = HashMap<ShutterStates, ShutterButton.Item>()

    private var shutterButton: ShutterButton? = null
    private var rightHolder: View? = null
    private var leftHolder: View? = null
    private var topRightButton: ImageView? = null
    private var topLeftButton: ImageView? = null
    private var tabsRecycler: TabsRecycler? = null
    private var switchButton: ImageView? = null
    private var switchButtonLive: ImageView? = null
    private var flashButton: ImageView? = null
    private var photosButton: View? = null
    private var photosButtonThumb: VKImageView? = null
    private var photosButtonRoll: View? = null
    private var masksButton: View? = null
    private var masksWrap: MasksWrap? = null
    private var loader: View? = null
    private var editorContainer: FrameLayout? = null
    private var liveContainer: FrameLayout? = null
    private var cameraPermissionContainer: FrameLayout? = null
    private var liveName: BackEditText? = null
    private var liveAuthor: TextView? = null
    private var storyReply: TextView? = null
    private var maskButtonImage: ImageView? = null
    private var masksButtonNewBadge: TextView? = null
    private var shareText: TextView? = null
    private var fadeUp: View? = null
    private var fadeBottom: View? = null
    // Never assigned here, still handed to the positions
    private var overlayView: View? = null
    /**
     * This container hosts the camera layer that showCameraUI inflates. clearCameraUI and
     * onDestroy empty it.
     */
    private var centerContainer: FrameLayout
    /**
     * createCameraView attaches this listener to the camera preview, so it sees the gestures made
     * on the preview.
     */
    val touch: View.OnTouchListener
    private var permissionHelper: PermissionHelper? = null
    private var shutterAnimator: ValueAnimator? = null
    private var storyParentView: StoryParentView? = null
    /**
     * This flag makes showCommonUI inflate and wire the control stub only once, however often it
     * is called.
     */
    private var stubInflated = false
    /**
     * 0f doubles as "no value yet". touchLastY is reset at the end of each gesture, so the first
     * zoom step of the next gesture is measured from the point where the threshold was crossed.
     */
    private var touchStartY = 0f
    private var touchLastY = 0f
    /**
     * This is set once a swipe fires or a second finger appears, so each gesture triggers at most
     * one swipe.
     */
    private var swipeGestureActive = false
    /**
     * This holds the delayed camera creation scheduled by openCamera. It is disposed before it is
     * re-armed, and again in finish and onDestroy.
     */
    private var startDisposable: io.reactivex.disposables.Disposable? = null
    /**
     * This holds the 200 ms timer started by a volume-key press. It is disposed on key release and
     * in onDestroy.
     */
    private var keyDownDisposable: io.reactivex.disposables.Disposable? = null
    /**
     * This flag makes dispatchKeyEvent ignore repeated ACTION_DOWN events, so the press time and
     * the timer are set only once per press.
     */
    private var volumeKeyDown = false
    private var volumeKeyDownTime = 0L

    /**
     * Children may draw outside their bounds. The root can take focus in touch mode, which lets
     * the later requestFocus calls pull focus away from the live-name field.
     */
    init {
        clipToPadding = false
        clipChildren = false
        isFocusableInTouchMode = true
        setBackgroundColor(Color.BLACK)
        // The base layout is attached directly to this view. It supplies center_container and the
        // permission container used by startCamera.
        LayoutInflater.from(getContext()).inflate(R.layout.create_camera_view, this@CameraUIView, true)
        centerContainer = findViewById(R.id.center_container)
        // The listener returns true for every action, so the preview beneath it never receives
        // these touches itself.
        touch = View.OnTouchListener { _, ev ->
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    // The broadcast view, when one is registered with positions, is told about
                    // every new touch.
                    positions.getBroadcastView()?.write?.onTouchDown()
                    touchStartY = ev.y
                }
                MotionEvent.ACTION_UP -> {
                    touchStartY = 0f
                    touchLastY = 0f
                    swipeGestureActive = false
                }
                MotionEvent.ACTION_MOVE -> {
                    // Only single-finger moves are interpreted. A second finger marks the gesture
                    // as used, so no swipe can fire later in it.
                    if (ev.pointerCount == 1) {
                        val currentPresenter = presenter
                        if (currentPresenter != null && currentPresenter.isRecording()) {
                            // Vertical drag while recording changes the zoom
                            if (Math.abs(touchStartY - ev.y) > swipeThreshold) {
                                // The first move past the threshold sets the baseline here, so the
                                // first zoom delta is zero rather than a jump.
                                if (touchLastY == 0f) {
                                    touchLastY = ev.y
                                }
                                // Moving up lowers y, so the delta is positive. With zoomScale at
                                // 150 dp, a 75 dp upward move adds 0.5 to zoomLevel, and the same
                                // move downward subtracts 0.5.
                                val deltaY = -(ev.y - touchLastY) / zoomScale
                                camera1View?.zoomLevel = camera1View?.zoomLevel!! + deltaY
                                touchLastY = ev.y
                            }
                        } else if (!swipeGestureActive) {
                            // The threshold is an eighth of this view's height, using integer
                            // division. On a 1920 px tall view, a drag of more than 240 px upward
                            // opens the masks and one downward closes them.
                            if (touchStartY - ev.y > height / 8) {
                                swipeGestureActive = true
                                onSwipeUp()
                            } else if (ev.y - touchStartY > height / 8) {
                                swipeGestureActive = true
                                onSwipeDown()
                            }
                        }
                    } else {
                        swipeGestureActive = true
                    }
                }
                // A cancelled gesture clears the same state as a finished one, so the next gesture
                // starts fresh.
                MotionEvent.ACTION_CANCEL -> {
                    touchStartY = 0f
                    touchLastY = 0f
                    swipeGestureActive = false
                }
            }
            true
        }
    }

    private val clickLock: TimeoutLock by clickLockHolder
    private val shutterLock: TimeoutLock by shutterLockHolder

    fun setBroadcastFriends(friends: BroadcastFriendsContract.Friends?) {
        broadcastFriends = friends
    }

    /**
     * The editor is added to editorContainer fully transparent, and nothing in this method raises
     * its alpha. The presenter must also implement BaseStoryEditorView.Presenter, or the cast
     * fails. If showCameraUI has not run yet, editorContainer is null and the editor is returned
     * without being attached.
     */
    override fun createEmptyEditor(params: StoryUploadParams, animationDuration: Int): BaseStoryEditorView {
        val photoStoryEditorView = PhotoStoryEditorView(context, presenter as BaseStoryEditorView.Presenter?, params, animationDuration)
        photoStoryEditorView.alpha = 0f
        editorContainer?.addView(photoStoryEditorView as View)
        photoStoryEditorView.setEditorTouch(true)
        return photoStoryEditorView
    }

    /**
     * This follows the same pattern as createEmptyEditor. The video file and the two flags go
     * straight into the VideoStoryEditorView constructor.
     */
    override fun createVideoEditor(file: File, flag: Boolean, extraFlag: Boolean, params: StoryUploadParams, animationDuration: Int): BaseStoryEditorView {
        val videoStoryEditorView = VideoStoryEditorView(context, presenter as BaseStoryEditorView.Presenter?, params, file, flag, extraFlag, animationDuration)
        videoStoryEditorView.alpha = 0f
        editorContainer?.addView(videoStoryEditorView as View)
        videoStoryEditorView.setEditorTouch(true)
        return videoStoryEditorView
    }

    /**
     * This forwards to the current view state and touches no view. positions must already hold a
     * view state from setStates.
     */
    fun setSwipeSemiposition(semiposition: Boolean) {
        positions.getViewState().setSwipeSemiposition(semiposition)
    }

    /**
     * This moves the shutter from the item it shows, or the item it is heading to, onto the item
     * for the current view state. Nothing happens if they already match.
     */
    override fun setShutterPosition(animate: Boolean) {
        val posCur = toPosition(positions.getViewState().getPosition())
        var posNext = shutterButton?.posCur ?: -1
        val buttonPosNext = shutterButton?.posNext ?: -1
        // A pending target counts only when it is set and differs from the destination. Otherwise
        // the currently shown item is the start.
        if (buttonPosNext != -1 && buttonPosNext != posCur) posNext = buttonPosNext
        if (posCur != posNext) {
            // The old animator loses its listeners before cancel(). Cancelling reports an
            // animation end, and otherwise that end callback would select a stale position.
            shutterAnimator?.let {
                it.removeAllUpdateListeners()
                it.removeAllListeners()
                it.cancel()
            }
            // Example: the shutter shows item 0 and the state maps to item 2. The range is 0..2,
            // and progress runs from 0f to 1f because the start is below the destination. Going
            // from 2 back to 0 runs from 1f down to 0f over the same range.
            val posStart = Math.min(posNext, posCur)
            val posEnd = Math.max(posNext, posCur)
            val start = if (posNext > posCur) 1f else 0f
            val end = if (posNext > posCur) 0f else 1f
            if (animate) {
                val anim = ValueAnimator.ofFloat(start, end)
                anim.addUpdateListener { animator ->
                    shutterButton?.setScrollProgress(posStart, posEnd, animator.animatedValue as Float)
                }
                anim.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // After the 380 ms scroll ends, the destination is selected outright so
                        // the button settles exactly on it.
                        shutterButton?.selectPosition(posCur)
                    }
                })
                anim.duration = 380
                anim.interpolator = animInterpolator
                anim.start()
                shutterAnimator = anim
            } else {
                shutterButton?.selectPosition(posCur)
            }
        }
    }

    /**
     * This returns -1 when there is no presenter. The presenter does the mapping from state index
     * to shutter item index.
     */
    private fun toPosition(ordinal: Int): Int {
        return presenter?.getShutterPosition(ordinal, shutterItemsByState, shutterItems) ?: -1
    }

    override fun isMasksOpened(): Boolean {
        return masksWrap?.isOpened() ?: false
    }

    /**
     * This is called during a swipe between states, with a fractional offset. The shutter is
     * scrolled partway between the two mapped items to follow the finger.
     */
    override fun onZoomChanged(state: Int, posNext: Int, offset: Float) {
        // The shutter ignores touches while the strip is moving. onStateChanged turns touches back
        // on.
        shutterButton?.setCanceledTouch(true)
        presenter?.onZoomChanged(state, posNext, offset)
        positions.updateState()
        shutterButton?.setScrollProgress(toPosition(state), toPosition(posNext), offset)
        // Swiping away while the live-name field is being edited closes the keyboard and moves
        // focus to the root.
        liveName?.let {
            if (it.hasFocus()) {
                WindowUtils.hideKeyboard(context)
                requestFocus()
            }
        }
    }

    /**
     * This is called once a swipe settles on a state. It tells the presenter the move is finished,
     * syncs positions and the shutter, and re-tags analytics.
     */
    override fun onStateChanged(state: Int) {
        shutterButton?.setCanceledTouch(false)
        // Passing -1 and 0f reports that there is no next state and no partial offset.
        presenter?.onZoomChanged(state, -1, 0f)
        positions.updateState()
        shutterButton?.selectPosition(toPosition(state))
        presenter?.apply {
            getCameraAnalytics()?.let {
                // Any state other than STORY, LIVE or LOOP is counted as a story source.
                it.setSource(when (getStateAt(state)) {
                    CameraUI.States.STORY -> CameraAnalytics.storySource()
                    CameraUI.States.LIVE -> CameraAnalytics.liveSource()
                    CameraUI.States.LOOP -> CameraAnalytics.loopSource()
                    else -> CameraAnalytics.storySource()
                })
            }
        }
        // With no presenter, or with no editor open, a state change closes the masks panel, clears
        // the selected mask and closes masks in the presenter.
        if (presenter == null || presenter?.isEditorOpen()?.not() == true) {
            masksWrap?.close()
            masksWrap?.setSelectedMask(null)
            masksWrap?.resetMasks()
            presenter?.closeMasks()
        }
        presenter?.apply {
            // Entering the live state starts capture right away and switches the flash off.
            if (getStateAt(state) == CameraUI.States.LIVE) {
                onStartCapture()
                this@CameraUIView.disableFlash()
            }
        }
        WindowUtils.hideKeyboard(context)
        requestFocus()
    }

    /**
     * The broadcast view fills liveContainer and is also stored in the broadcast property.
     */
    override fun createBroadcastView(): BroadcastView {
        return BroadcastView(context).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            this@CameraUIView.broadcast = this
            liveContainer?.addView(this)
        }
    }

    /**
     * This replaces the state list and the view state held by positions. It rebuilds the shutter
     * items through the presenter, which must be set or the !! throws.
     */
    override fun setStates(states: List<CameraUI.States>, initial: CameraUI.States, viewState: CameraUI.ViewState) {
        positions.getStates().clear()
        positions.getStates().addAll(states)
        positions.setViewState(viewState)
        shutterItemsByState.clear()
        shutterItems.clear()
        shutterItems.addAll(presenter!!.getShutterButtons(shutterItemsByState))
        // If initial is not in states, indexOf returns -1, so the position falls back to the first
        // state.
        viewState.setPosition(states.indexOf(initial))
        if (viewState.getPosition() < 0) {
            viewState.setPosition(0)
        }
    }

    /**
     * This only stores the value. getLiveNameText reads the edit field instead.
     */
    fun setLiveNameText(liveNameText: String) {
        this.liveNameText = liveNameText
    }

    /**
     * This reads the edit field's current text. If the field was never found, Kotlin's nullable
     * toString yields the text "null".
     */
    override fun getLiveNameText(): String {
        return liveName?.text.toString()
    }

    fun getLiveAuthorText(): String {
        return liveAuthorText
    }

    /**
     * The value is kept and also shown right away if the author label already exists.
     */
    override fun setLiveAuthorText(liveAuthorText: String) {
        this.liveAuthorText = liveAuthorText
        liveAuthor?.text = liveAuthorText
    }

    /**
     * This inflates the camera layer into centerContainer and wires the live-broadcast, masks and
     * reply widgets. It defers registering them with positions until the live-name field has a
     * width.
     */
    override fun showCameraUI() {
        inflate(context, R.layout.create_camera_camera_view, centerContainer)
        cameraPermissionContainer?.removeAllViews()
        // tryLock is called on both locks here. The button handlers elsewhere act only when their
        // own tryLock calls return false.
        clickLock.tryLock()
        shutterLock.tryLock()
        editorContainer = findViewById<View>(R.id.editor_container) as FrameLayout?
        liveContainer = findViewById<View>(R.id.live_container) as FrameLayout?
        masksWrap = findViewById<View>(R.id.masks_wrap) as MasksWrap?
        storyParentView = findViewById<View>(R.id.story_parent_view) as StoryParentView?
        fadeBottom = findViewById(R.id.fade_bottom)
        fadeUp = findViewById(R.id.fade_up)
        storyReply = findViewById<View>(R.id.story_reply) as TextView?
        liveAuthor = findViewById<View>(R.id.live_author) as TextView?
        liveName = findViewById<View>(R.id.live_name) as BackEditText?
        masksWrap?.setCameraAnalytics(presenter?.getCameraAnalytics())
        // The layout must contain a BroadcastFriendsView under this id, because the cast is not
        // null-safe. Its presenter is built around the view itself.
        broadcastFriends = (findViewById<View>(R.id.broadcast_friends_view) as BroadcastFriendsView).apply {
            setPresenter(BroadcastFriendsPresenter(this))
        }
        // When the keyboard goes away, focus moves to the root so the field stops holding it.
        liveName?.setOnKeyboardHidden {
            requestFocus()
        }
        // The Done action closes the keyboard and takes focus off the field. Every other action is
        // left unhandled.
        liveName?.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                WindowUtils.hideKeyboard(context)
                requestFocus()
                return@OnEditorActionListener true
            }
            return@OnEditorActionListener false
        })
        liveAuthor?.let {
            // A tap on the author label reaches the presenter only while it reports story mode.
            it.setOnClick {
                if (presenter?.isStory() ?: false) {
                    presenter?.onLiveAuthorClick()
                }
            }
        }
        // camera1View may still be null at this point. createCameraView hands the masks the real
        // camera once it exists, and the presenter must implement MasksProvider.
        masksWrap?.apply {
            setCamera1View(this@CameraUIView.camera1View)
            setMasksProvider(this@CameraUIView.presenter as MasksProvider?)
            loadMasks()
        }
        // liveName must have been found, or the !! throws. shareText is read when the callback
        // runs, so it holds whatever showCommonUI has found by then.
        liveName!!.runWhenLaidOut {
            positions.setLiveAuthor(liveAuthor)
            positions.setLiveName(liveName)
            positions.setFadeUp(fadeUp)
            positions.setFadeBottom(fadeBottom)
            positions.setBroadcastFriends(broadcastFriends as View)
            positions.setMasksView(masksWrap?.masksView)
            positions.setStoryReply(storyReply)
            positions.setShareText(shareText)
            positions.updateLayout()
            positions.updateOffsets()
            positions.updateState()
            positions.updateVisibility()
            requestFocus()
            // The camera layout is resized after registration so the preview matches the real
            // screen.
            refreshCameraSize()
        }
    }

    /**
     * This re-sends the current item list and reselects the item for the current view state.
     */
    override fun updateShutterButton() {
        shutterButton?.setItems(shutterItems)
        shutterButton?.setPosition(toPosition(positions.getViewState().getPosition()))
    }

    /**
     * The tab position is posted so it is applied on a later main-thread pass, after the recycler
     * has taken the new tabs.
     */
    override fun updateTabs() {
        tabsRecycler?.let { recycler ->
            recycler.setButtonTouchDelegate(shutterButton)
            recycler.setTabs(presenter!!.getTabs(), presenter?.getSelectedTab() ?: 0)
            recycler.post {
                recycler.setPosition(presenter?.getSelectedTab() ?: 0)
            }
        }
    }

    /**
     * This inflates the shutter, tabs and side buttons once and wires their handlers. It registers
     * them with positions once the tabs recycler has a width.
     */
    override fun showCommonUI() {
        cameraPermissionContainer?.removeAllViews()
        if (!stubInflated) {
            stubInflated = true
            inflate(context, R.layout.create_camera_stub_view, this)
            tabsRecycler = findViewById<View>(R.id.tabs) as TabsRecycler?
            shutterButton = findViewById<View>(R.id.shutter) as ShutterButton?
            photosButton = findViewById(R.id.photos_button)
            photosButtonThumb = findViewById<View>(R.id.photos_button_thumb) as VKImageView?
            photosButtonRoll = findViewById(R.id.photos_button_roll)
            flashButton = findViewById<View>(R.id.flash_button) as ImageView?
            masksButton = findViewById(R.id.masks_button)
            switchButton = findViewById<View>(R.id.switch_button) as ImageView?
            switchButtonLive = findViewById<View>(R.id.switch_button_live) as ImageView?
            rightHolder = findViewById(R.id.right_holder)
            leftHolder = findViewById(R.id.left_holder)
            topRightButton = findViewById<View>(R.id.top_right_button) as ImageView?
            topLeftButton = findViewById<View>(R.id.top_left_button) as ImageView?
            maskButtonImage = findViewById<View>(R.id.masks_button_image) as ImageView?
            masksButtonNewBadge = findViewById<View>(R.id.masks_button_new_badge) as TextView?
            loader = findViewById(R.id.loader)
            shareText = findViewById<View>(R.id.create_camera_sharing_text) as TextView?
            if (isBackMode) {
                topRightButton?.setImageResource(R.drawable.ic_back_shadow_48)
                topLeftButton?.setImageResource(R.drawable.ic_settings_stories_48)
            } else {
                topRightButton?.setImageResource(R.drawable.ic_settings_stories_48)
                topLeftButton?.setImageResource(R.drawable.ic_close_shadow_48)
            }
            // The handler acts only when both tryLock calls return false. Because of
            // short-circuiting, shutterLock is tried only when clickLock returned false. With no
            // presenter the handler returns at once.
            flashButton?.setOnClickListener {
                if (!clickLock.tryLock() && !shutterLock.tryLock()) {
                    if (presenter?.isStory() ?: return@setOnClickListener) {
                        toggleFlash()
                    }
                }
            }
            topLeftButton?.let {
                it.setOnClick {
                    if (!clickLock.tryLock() && !shutterLock.tryLock()) {
                        if (presenter?.isStory() ?: return@setOnClick) {
                            if (isBackMode) {
                                presenter?.onSettingsClick()
                            } else {
                                presenter?.onCloseClick()
                            }
                        }
                    }
                }
            }
            topRightButton?.let {
                it.setOnClick {
                    if (!clickLock.tryLock() && !shutterLock.tryLock()) {
                        if (presenter?.isStory() ?: return@setOnClick) {
                            if (isBackMode) {
                                presenter?.onCloseClick()
                            } else {
                                presenter?.onSettingsClick()
                            }
                        }
                    }
                }
            }
            // Unlike the other buttons, the masks button is not gated by the locks. It needs story
            // mode and masks enabled.
            masksButton?.let {
                it.setOnClick {
                    if (presenter?.isStory() == true && presenter?.isMasksEnabled() == true) {
                        presenter?.onMasksClick()
                    }
                }
            }
            switchButton?.setOnClickListener(View.OnClickListener {
                if (!clickLock.tryLock() && !shutterLock.tryLock()) {
                    if (presenter?.isStory() ?: return@OnClickListener) {
                        presenter?.onSwitchCamera()
                    }
                }
            })
            // The live-layout switch button behaves exactly like the regular one.
            switchButtonLive?.setOnClickListener(View.OnClickListener {
                if (!clickLock.tryLock() && !shutterLock.tryLock()) {
                    if (presenter?.isStory() ?: return@OnClickListener) {
                        presenter?.onSwitchCamera()
                    }
                }
            })
            photosButton?.setOnClickListener(View.OnClickListener {
                if (!clickLock.tryLock() && !shutterLock.tryLock()) {
                    if (presenter?.isStory() ?: return@OnClickListener) {
                        presenter?.onGalleryClick()
                    }
                }
            })
            if (tabsRecycler != null) {
                tabsRecycler?.setButtonTouchDelegate(shutterButton)
                // Both the presenter and its selected tab must be non-null here, or the !! throws.
                tabsRecycler?.setTabs(presenter!!.getTabs(), presenter?.getSelectedTab()!!)
                tabsRecycler?.setCallback(this)
            }
            shutterButton?.apply {
                setClickListener(this@CameraUIView)
                setItems(shutterItems)
                setPosition(toPosition(this@CameraUIView.positions.getViewState().getPosition()))
            }
            // Tapping the share text acts as a shutter press.
            shareText?.let {
                it.setOnClick {
                    presenter?.onShutterClick()
                }
            }
            // The tabs recycler must exist in the stub layout, or the !! throws.
            tabsRecycler!!.runWhenLaidOut {
                positions.setTabs(tabsRecycler)
                positions.setPhotosButton(photosButton)
                positions.setFlashButton(flashButton)
                positions.setSwitchButton(switchButton)
                positions.setMasksButton(masksButton)
                positions.setSwitchButtonLive(switchButtonLive)
                positions.setRightHolder(rightHolder)
                positions.setLeftHolder(leftHolder)
                positions.setTopRightButton(topRightButton)
                positions.setTopLeftButton(topLeftButton)
                positions.setOverlay(overlayView)
                positions.setShutterButton(shutterButton)
                positions.setLoader(loader)
                positions.setShareText(shareText)
                positions.updateOffsets()
                positions.updateLayout()
                positions.updateState()
                positions.updateVisibility()
            }
        }
    }

    override fun resetShutter() {
        shutterButton?.reset()
    }

    override fun updateShutterProgress(progress: Float, remainingMs: Long, enoughForMinimal: Boolean) {
        shutterButton?.updateProgress(progress, remainingMs, enoughForMinimal)
    }

    override fun setShutterProgress(progress: Float, remainingMs: Long) {
        shutterButton?.setProgress(progress, remainingMs)
    }

    override fun showShutterRecording() {
        shutterButton?.showRecording()
    }

    override fun hideShutterRecording() {
        shutterButton?.hideRecording()
    }

    /**
     * The state index is ignored, and the presenter decides what a press means in its current
     * state.
     */
    override fun onShutterPressed(state: Int) {
        presenter?.onShutterClick()
    }

    override fun onStartCapture(state: Int) {
        presenter?.onStartCapture()
    }

    /**
     * Stopping reaches the presenter only when shutterLock.tryLock returns false and clickLock
     * reports that it is not locked.
     */
    override fun onStopCapture(state: Int) {
        if (!shutterLock.tryLock() && !clickLock.isLocked()) {
            presenter?.onStopCapture()
        }
    }

    override fun onShutterHold(ms: Long) {
        // CameraUI.Presenter has no hold handler: the capture reaches it through onStartCapture and onStopCapture.
    }

    override fun onShutterCanceled() {
        presenter?.onShutterCanceled()
    }

    override fun setMasksAuthorClickEnabled(enabled: Boolean) {
        masksWrap?.setAuthorClickEnabled(enabled)
    }

    /**
     * The flash icon is switched to off and the camera is given flash mode 0.
     */
    override fun disableFlash() {
        flashButton?.setImageResource(R.drawable.ic_flash_off_48)
        camera1View?.setFlashMode(0)
    }

    /**
     * This switches between flash mode 2 and the mode that disableFlash sets, updating the icon to
     * match. It does nothing while there is no camera.
     */
    fun toggleFlash() {
        camera1View?.let {
            if (it.getFlashMode() == 2) {
                disableFlash()
            } else {
                flashButton?.setImageResource(R.drawable.ic_flash_on_48)
                camera1View?.setFlashMode(2)
            }
        }
    }

    /**
     * This runs action immediately if the receiver already has a width. Otherwise it waits for a
     * global layout pass in which the width is nonzero, then unregisters and runs action once.
     * Pending listeners sit in layoutObservers so onDestroy can drop them.
     */
    private fun View.runWhenLaidOut(action: () -> Unit) {
        if (this.width == 0) {
            // lateinit lets the listener refer to itself so it can unregister itself from inside
            // its own callback.
            lateinit var layoutListener: ViewTreeObserver.OnGlobalLayoutListener
            layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
                if (width != 0) {
                    viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
                    layoutObservers.remove(layoutListener)
                    action()
                }
            }
            layoutObservers.add(layoutListener)
            this@CameraUIView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        } else {
            action()
        }
    }

    /**
     * This resumes the presenter and re-applies the full-screen size to the preview.
     */
    fun closeStoryCamera() {
        presenter?.onResume()
        refreshCameraSize()
    }

    /**
     * The pending camera creation is cancelled before the listener is told, so a camera view is
     * not created after finishing.
     */
    override fun finish(canceled: Boolean) {
        startDisposable?.dispose()
        clearFullscreen()
        finishListener.onFinish(canceled)
    }

    override fun hideKeyboard() {
        WindowUtils.hideKeyboard(context)
    }

    override fun showGalleryUnavailable() {
        AlertDialog.Builder(context)
                .setTitle(R.string.story_gallery_unavailable_title)
                .setMessage(R.string.story_gallery_unavailasble_msg)
                .setPositiveButton(R.string.ok, null)
                .create().show()
    }

    /**
     * The thumbnail loads at very small size and the roll marker appears. resetGalleryThumb hides
     * the marker with INVISIBLE, so it keeps its layout space.
     */
    override fun setGalleryThumb(uri: Uri) {
        photosButtonThumb?.load(uri, ImageSize.VERY_SMALL)
        photosButtonRoll?.visibility = View.VISIBLE
    }

    override fun resetGalleryThumb() {
        photosButtonThumb?.setImageResource(R.drawable.ic_gallery_32)
        photosButtonRoll?.visibility = View.INVISIBLE
    }

    /**
     * The parent story is shown without touch. The reply caption depends on the owner type: empty
     * when there is no story or no type, the owner's name for users, and a fixed string for
     * communities and promos.
     */
    override fun setParentStory(parentStory: StoryEntryExtended?) {
        storyParentView?.setStory(parentStory)
        storyParentView?.touchEnabled = false
        val view = storyReply
        if (view != null) {
            if (parentStory == null) {
                storyReply?.text = ""
            } else {
                val replyView = storyReply ?: return
                val type = parentStory.storyOwner.ownerType
                replyView.text = when (type) {
                    null -> ""
                    StoryOwner.OwnerType.User -> view.resources.getString(R.string.stories_user_parent_story_title,
                            StoryView.getOwnerName(parentStory.storyOwner))
                    StoryOwner.OwnerType.Community -> view.resources.getString(R.string.stories_reply_to_community)
                    StoryOwner.OwnerType.Promo -> view.resources.getString(R.string.stories_promo_parent_story_title)
                }
            }
        }
    }

    /**
     * The permission helper sees the result first, so a return from settings is handled before the
     * presenter processes it.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        permissionHelper?.handleRequestCode(requestCode)
        presenter?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * This drops the masks and the camera reference without stopping the camera. releaseCamera
     * must run first, because after this camera1View is null and releaseCamera does nothing.
     */
    override fun clearCameraUI() {
        masksWrap?.release()
        masksWrap = null
        camera1View = null
        centerContainer.removeAllViews()
        editorContainer?.removeAllViews()
    }

    /**
     * This stops the preview, releases the camera and detaches every callback set in
     * createCameraView. It then removes the preview from this view, where createCameraView added
     * it.
     */
    override fun releaseCamera() {
        camera1View?.let {
            it.stopPreview()
            it.release()
            it.setOnDoubleClickListener(null)
            it.setExternalTouchListener(null)
            it.setOnCameraResultListener(null)
            it.setRecordingCallback(null)
            removeView(it)
        }
    }

    override fun clearLiveName() {
        liveName?.setText("", TextView.BufferType.EDITABLE)
    }

    /**
     * The permission helper is built once, on the first call, and needs the context to be an
     * Activity. Its granted action is openCamera, and every call asks it to check the permissions
     * and request them.
     */
    override fun startCamera() {
        if (permissionHelper == null) {
            cameraPermissionContainer = findViewById<View>(R.id.camera_permission_container) as FrameLayout?
            permissionHelper = PermissionHelper(context as Activity, null,
                    cameraPermissionContainer!!,
                    R.string.permissions_stories_camera,
                    R.string.permissions_stories_camera_settings,
                    13,
                    PermissionsConfig.permissions,
                    PermissionsConfig.settingsPermissions,
                    { openCamera() },
                    false,
                    com.vk.permission.R.color.muted_black,
                    com.vk.permission.R.color.white,
                    com.vk.permission.R.color.muted_black,
                    com.vk.permission.R.drawable.vkui_bg_button_white
            )
        }
        permissionHelper?.checkAndRequest()
    }

    /**
     * The first open creates the preview after the settings' start delay, on the main thread,
     * disposing any earlier pending creation so only one is made. Later opens just restart the
     * existing preview. The presenter and its settings must be non-null.
     */
    private fun openCamera() {
        if (camera1View == null) {
            startDisposable?.dispose()
            startDisposable = Observable.timer(presenter?.getSettings()!!.getStartDelay(), TimeUnit.MILLISECONDS)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe { createCameraView() }
        } else {
            camera1View?.startPreview()
            presenter?.onCameraReady()
        }
    }

    private fun createCameraView() {
        // The camera's finish callback always calls this view's finish with false.
        val callback = object : StoryEditorCallbacks.Listener {
            override fun onFinish(canceled: Boolean) {
                finish(false)
            }
        }
        val cameraView = Camera1View(context, callback)
        // The preview goes in at index 0, under every control already in this view.
        addView(cameraView, 0)
        cameraView.setOnDoubleClickListener(View.OnClickListener { presenter?.onSwitchCamera() })
        // Recording is capped at 15000 ms, which is 15 seconds.
        cameraView.setMaxRecordingLengthMs(15000)
        cameraView.setRecordingType(RecorderBase.RecordingType.ORIGINAL)
        masksWrap?.setCamera1View(cameraView)
        // A forced front camera applies once: the flag is cleared right after switching.
        if (presenter?.getSettings()?.isForceFrontCamera() ?: false) {
            cameraView.switchToFrontCamera()
            presenter?.getSettings()?.clearForceFrontCamera(false)
        }
        cameraView.setExternalTouchListener(touch)
        // The presenter must implement CameraCallbacks.OnCameraResultListener, or this cast
        // throws.
        cameraView.setOnCameraResultListener(presenter as CameraCallbacks.OnCameraResultListener?)
        cameraView.setRecordingCallback(presenter?.getRecordingCallback())
        cameraView.setCameraAnalytics(presenter?.getCameraAnalytics())
        // The reference is stored before onCameraReady so the presenter can already reach the
        // camera through this view.
        camera1View = cameraView
        presenter?.onCameraReady()
    }

    /**
     * Swipes only open or close the masks, and only while the presenter has masks enabled.
     */
    private fun onSwipeUp() {
        val currentPresenter = presenter ?: return
        if (currentPresenter.isMasksEnabled()) {
            presenter?.openMasks()
        }
    }

    private fun onSwipeDown() {
        val currentPresenter = presenter ?: return
        if (currentPresenter.isMasksEnabled()) {
            presenter?.closeMasks()
        }
    }

    override fun setFullscreen() {
        if (context is Activity) {
            (context as Activity).window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    /**
     * Full screen is kept when the host is CreateStoryActivity. Other activities get the flag
     * cleared.
     */
    override fun clearFullscreen() {
        if (context is Activity && context !is CreateStoryActivity) {
            (context as Activity).window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    /**
     * The editor registered with positions must be a PhotoStoryEditorView. A video editor makes
     * this cast throw.
     */
    override fun setEditorBitmap(bitmap: Bitmap) {
        if (positions.getEditorView() != null) {
            (positions.getEditorView() as PhotoStoryEditorView).setBitmap(bitmap)
        }
    }

    /**
     * This follows the same pattern as createEmptyEditor, with the photo taken from uri.
     */
    override fun createPhotoEditor(uri: Uri, params: StoryUploadParams, animationDuration: Int): BaseStoryEditorView {
        val photoStoryEditorView = PhotoStoryEditorView(context, presenter as BaseStoryEditorView.Presenter?, params, uri, animationDuration) as BaseStoryEditorView
        photoStoryEditorView.alpha = 0f
        editorContainer?.addView(photoStoryEditorView as View)
        photoStoryEditorView.setEditorTouch(true)
        return photoStoryEditorView
    }

    override fun showProcessingError() {
        ToastUtils.show(context.getString(R.string.camera_ui_processing_error))
    }

    override fun getSelectedMask(): Mask? {
        return masksWrap?.getSelectedMask()
    }

    override fun selectMask(maskId: String) {
        masksWrap?.selectMask(maskId)
    }

    /**
     * This forwards the granted result to permissionHelper. It does nothing before startCamera has
     * created the helper.
     */
    override fun a(requestCode: Int, perms: MutableList<String>) {
        permissionHelper?.onPermissionsGranted(requestCode, perms)
    }

    /**
     * This forwards the denied result to permissionHelper in the same way.
     */
    override fun b(requestCode: Int, perms: MutableList<String>) {
        permissionHelper?.onPermissionsDenied(requestCode, perms)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        permissionHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun setShareButtonVisible(visible: Boolean) {
        shareText?.let {
            it.setVisible(visible)
        }
    }

    override fun setShareButtonText(text: String?) {
        shareText?.text = text
    }

    /**
     * GONE removes the badge from layout entirely when it is hidden.
     */
    override fun setNewMasksBadgeVisible(visible: Boolean) {
        masksButtonNewBadge?.setVisibility(if (visible) View.VISIBLE else View.GONE)
    }

    override fun setNewMasksBadgeCount(countText: String?) {
        masksButtonNewBadge?.setText(countText)
    }

    /**
     * The live broadcast view, if there is one, mirrors the mask state, and the mask icon switches
     * between its on and off images.
     */
    override fun setMaskButtonState(isSelected: Boolean) {
        positions.getBroadcastView()?.write?.setMaskButtonState(isSelected)
        if (isSelected) {
            maskButtonImage?.setImageResource(R.drawable.ic_mask_on_48)
        } else {
            maskButtonImage?.setImageResource(R.drawable.ic_mask_off_48)
        }
    }

    /**
     * The tooltip shows only inside an Activity and only when settings provide sharing info. It
     * waits 300 ms when loops are available and 0 ms otherwise. The anchor is re-read when the
     * tooltip fires.
     */
    override fun showShareTooltip(isLoopAvailable: Boolean) {
        val activity = context as? Activity
        if (activity != null) {
            shareText?.let {
                it.postDelayed({
                    val anchor = shareText
                    if (anchor != null) {
                        presenter?.getSettings()?.getSharingInfo()?.let { info ->
                            SharingHelper.show(activity, anchor, info)
                        }
                    }
                }, if (isLoopAvailable) 300L else 0L)
            }
        }
    }

    /**
     * While shutter keys are enabled, both volume keys are consumed and drive capture, and other
     * keys fall through. Otherwise, keys that KeyEventUtils marks are swallowed while the view
     * state is active.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        val currentPresenter = presenter
        if (currentPresenter != null && currentPresenter.isShutterKeysEnabled()) {
            if (event != null && (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP || event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                when (event.action) {
                    KeyEvent.ACTION_DOWN -> {
                        if (!volumeKeyDown) {
                            volumeKeyDownTime = SystemClock.elapsedRealtime()
                            volumeKeyDown = true
                            // When video is enabled, a press held for 200 ms fires a shutter press
                            // through the timer.
                            if (presenter?.isVideoEnabled() == true) {
                                keyDownDisposable?.dispose()
                                keyDownDisposable = Observable.timer(200L, TimeUnit.MILLISECONDS)
                                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                        .subscribe { onShutterPressed(shutterButton?.posCur ?: -1) }
                            }
                        }
                    }
                    KeyEvent.ACTION_UP -> {
                        volumeKeyDown = false
                        keyDownDisposable?.dispose()
                        // Example: a 150 ms press cancels the timer before it fires and then calls
                        // onStopCapture. A 600 ms press has already triggered onShutterPressed at
                        // 200 ms and calls onStartCapture on release.
                        val pressedMs = SystemClock.elapsedRealtime() - volumeKeyDownTime
                        // A short press takes a shot, a long one ends the hold
                        if (pressedMs < 200L) {
                            onStopCapture(shutterButton?.posCur ?: -1)
                        } else {
                            onStartCapture(shutterButton?.posCur ?: -1)
                        }
                    }
                }
                // Both the down and up events of a volume key are reported as handled.
                return true
            }
        } else {
            val viewState = presenter?.getViewState()
            if (viewState != null && viewState.isActive() && KeyEventUtils.shouldConsume(event)) {
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Back reaches the presenter only when both tryLock calls return false. Otherwise it is
     * reported as not handled.
     */
    fun onBackPressed(): Boolean {
        if (!clickLock.tryLock() && !shutterLock.tryLock()) {
            return presenter?.onBackPressed() ?: false
        }
        return false
    }

    /**
     * While the live-name field has focus, the first touch anywhere closes the keyboard, drops
     * focus and is swallowed, so it never reaches the children.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        val editText = liveName
        if (editText != null && editText.hasFocus()) {
            val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.hideSoftInputFromWindow(liveName?.windowToken, 0)
            // Making the field non-focusable clears its focus. Restoring both flags leaves it
            // editable for the next tap.
            liveName?.isFocusableInTouchMode = false
            liveName?.isFocusable = false
            liveName?.isFocusableInTouchMode = true
            liveName?.isFocusable = true
            return true
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * The preview is resized only when the size actually changes.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw || h != oldh) {
            refreshCameraSize()
        }
    }

    /**
     * This sizes the preview to the display's real size in portrait terms. A 1920x1080 reading
     * becomes width 1080 and height 1920. Without a camera, nothing is applied.
     */
    private fun refreshCameraSize() {
        val defaultDisplay: Display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val point = Point()
        defaultDisplay.getRealSize(point)
        val cameraHeight: Int
        val cameraWidth: Int
        if (point.y > point.x) {
            cameraHeight = point.y
            cameraWidth = point.x
        } else {
            cameraHeight = point.x
            cameraWidth = point.y
        }
        val layoutParams = camera1View?.layoutParams
        layoutParams?.width = cameraWidth
        layoutParams?.height = cameraHeight
        camera1View?.layoutParams = layoutParams
    }

    /**
     * The presenter is told first. Then the timers are cancelled, the widgets and camera are
     * released, the containers are emptied and layout listeners that never fired are removed.
     */
    fun onDestroy() {
        presenter?.onDestroy()
        startDisposable?.dispose()
        keyDownDisposable?.dispose()
        tabsRecycler?.release()
        masksWrap?.release()
        releaseCamera()
        masksWrap = null
        camera1View = null
        centerContainer.removeAllViews()
        editorContainer?.removeAllViews()
        // These are listeners whose view never got a width. They are still registered and would
        // otherwise keep the callbacks alive.
        for (listener in layoutObservers) {
            viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
        layoutObservers.clear()
    }

    fun onPause() {
        presenter?.onPause()
    }

}
