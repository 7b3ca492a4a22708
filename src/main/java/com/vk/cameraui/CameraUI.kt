/*
 * Builds the camera screen and declares the contracts its parts share. Each factory creates a
 * CameraUIView and a CameraUIPresenter bound to it with a Settings value, stores the presenter on
 * the view and only then starts it. The View and Presenter interfaces list the calls that pass
 * between the two sides. States names the capture modes that can appear as tabs, ViewState holds
 * mutable display values with defaults, and Settings carries the launch options that the presenter
 * reads.
 */
package com.vk.cameraui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import com.vk.mvp.PresenterHolder
import com.vk.mvp.ViewHolder
import com.vk.camera.CameraObject
import com.vk.camera.view.Camera1View
import com.vk.cameraui.analytics.CameraAnalytics
import com.vk.cameraui.widgets.ShutterButton
import com.vk.cameraui.widgets.TabsRecycler
import com.vk.cameraui.widgets.friends.FriendsWidget.BroadcastFriends
import com.vk.dto.masks.Mask
import com.vk.dto.stories.entities.StorySharingInfo
import com.vk.dto.stories.model.StoryEntryExtended
import com.vk.dto.stories.model.StoryUploadParams
import com.vk.media.camera.CameraHolder.CameraListener
import com.vk.stories.StoryCamera.StoryCameraListener
import com.vk.stories.editor.BaseStoryEditorView
import sova.x.auth.AuthStore
import sova.x.live.LiveCallbacks
import sova.x.live.LiveListener
import sova.x.live.views.broadcast.LiveBroadcast.LiveBroadcastInfo
import sova.x.live.views.broadcast.LiveBroadcastView
import java.io.File
import java.util.LinkedList

class CameraUI {
    companion object {
        /**
         * Tabs are built in a fixed order: LIVE if the account allows it, STORY always, then LOOP
         * if allowed. With live off and loop on the list is [STORY, LOOP]. A null forcedState
         * falls back to STORY.
         */
        fun createCameraUI(context: Context, isTransparent: Boolean, publishFromId: Int, publishFromName: String?, maskId: String?, prependMaskId: String?,
                           isForceFrontCamera: Boolean, listener: StoryCameraListener?, forcedState: States?,
                           storySharingInfo: StorySharingInfo?): CameraUIView {
            val info = AuthStore.authInfo()
            val tabs = ArrayList<States>()
            if (info.isLiveEnabled()) tabs += States.LIVE
            // STORY is added unconditionally, so the tab list is never empty.
            tabs += States.STORY
            if (info.isLoopEnabled()) tabs += States.LOOP

            val view = CameraUIView(context, isTransparent, listener)
            // Settings fields not named here keep their defaults, for example parentStory null,
            // cameraStartDelay 0 and storyTarget -1.
            val presenter = CameraUIPresenter(view, Settings(allowedSates = tabs, forcedSate = forcedState ?: States.STORY,
                    maskId = maskId, prependMaskId = prependMaskId, forceFrontCamera = isForceFrontCamera,
                    publishFromId = publishFromId, publishFromName = publishFromName,
                    storySharingInfo = storySharingInfo))
            // The view gets its presenter before start runs, so anything start calls on the view
            // can reach the presenter.
            view.presenter = presenter
            presenter.start()
            return view
        }

        /**
         * Opens straight into live mode with a single LIVE tab and a non-transparent view, and
         * passes no mask, forced-camera or sharing settings.
         */
        fun createLiveCameraUI(context: Context, publishFromId: Int, publishFromName: String?, listener: StoryCameraListener?): CameraUIView {
            val view = CameraUIView(context, false, listener)
            val presenter = CameraUIPresenter(view, Settings(allowedSates = mutableListOf(States.LIVE), forcedSate = States.LIVE,
                    publishFromId = publishFromId, publishFromName = publishFromName))
            view.presenter = presenter
            presenter.start()
            return view
        }

        // The bitmap is always tinted opaque black; the color argument is not applied.
        fun applyMask(src: Bitmap, @Suppress("UNUSED_PARAMETER") color: Int): Bitmap {
            val srcPaint = Paint()
            // SRC_IN keeps each source pixel's alpha and replaces its colour with black. A
            // half-transparent red pixel becomes half-transparent black, and fully transparent
            // pixels stay transparent, so the result is a black silhouette of src.
            srcPaint.colorFilter = PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
            // A new ARGB_8888 bitmap of the same size is drawn into, so src is not modified and
            // the caller owns the returned copy.
            val result = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
            Canvas(result).drawBitmap(src, 0f, 0f, srcPaint)
            return result
        }
    }

    /**
     * The factories in this object only ever offer LIVE, STORY and LOOP as tabs; REVERSE is not
     * added by either of them.
     */
    enum class States {
        LIVE,
        STORY,
        LOOP,
        REVERSE
    }

    interface View: PresenterHolder<Presenter> {
        fun setVisible(visible: Boolean)
        fun showContent()
        fun hideContent()
        fun showLoading()
        fun hideLoading()
        fun onStart()
        fun onStop()
        fun finish(canceled: Boolean)
        fun onBack()
        fun setEnabled(enabled: Boolean)
        val positions: CameraPositions
        val camera1View: Camera1View
        val selectedMask: Mask?
        val liveNameText: String
        fun onResume()
        fun onPause()
        val isRecording: Boolean
        fun startRecording()
        fun stopRecording()
        fun setShutterPosition(silently: Boolean)
        fun showShutter()
        fun hideShutter()
        fun setStates(states: List<States>, selected: States, viewState: ViewState)
        fun showTabs()
        fun setLiveAuthorText(text: String)
        fun setBroadcast(broadcast: LiveBroadcastInfo?)
        val broadcast2: LiveBroadcastView
        fun setShareButtonText(text: String)
        fun setBitmap(bitmap: Bitmap?)
        fun setStoryEntry(entry: StoryEntryExtended)
        fun setUri(uri: Uri?)
        fun setText(text: String?)
        fun setProgress(progress: Float, duration: Long)
        /**
         * Defaults declared on an interface method are used by every implementation, and Kotlin
         * forbids overrides from declaring their own.
         */
        fun setProgressAnimated(progress: Float = 0f, duration: Long, animated: Boolean = false)
        fun setShareButtonVisible(visible: Boolean)
        fun setMasksAuthorClickEnabled(enabled: Boolean)
        fun setNewMasksBadgeCount(count: String?)
        fun setNewMasksBadgeVisible(visible: Boolean)
        fun showFriends()
        fun hideFriends()
        fun showMasks()
        val broadcastFriends: BroadcastFriends
        /**
         * Three ways to open the story editor: from upload settings alone, from a file marked as
         * photo or not with an optional background, or from a content Uri.
         */
        fun createEditor(settings: StoryUploadParams, defaultStoryTargetId: Int): BaseStoryEditorView
        fun createEditor(path: File, isPhoto: Boolean, addBackground: Boolean, settings: StoryUploadParams, defaultStoryTargetId: Int): BaseStoryEditorView
        fun createEditor(uri: Uri, settings: StoryUploadParams, defaultStoryTargetId: Int): BaseStoryEditorView
        fun onDestroy()
        fun requestFocus(): Boolean
    }

    /**
     * Besides the view callbacks, the presenter is also a camera listener, an editor listener and
     * a live listener, so one object receives all of those events.
     */
    interface Presenter: ViewHolder<View>, CameraListener, BaseStoryEditorView.Listener, LiveCallbacks, LiveListener {
        val settings: Settings
        fun onZoomChanged(cameraId: Int, zoom: Int, scale: Float)
        fun onCameraReady()
        fun onStartCapture()
        fun onStopCapture()
        fun onSwitchCamera()
        fun onFlashToggle()
        fun onShutterClick()
        fun onTabSelected()
        fun onResumeView()
        fun onPauseView()
        fun onViewDestroyed()
        fun onBackPressed()
        fun getViewState(): ViewState
        fun getStateAt(position: Int): States
        fun getTabs(): List<TabsRecycler.Tab>
        fun getCameraObject(): CameraObject.Config
        fun getTabIndex(position: Int, buttons: Map<CameraUIView.ShutterStates, ShutterButton.Item>, tabs: LinkedList<ShutterButton.Item>): Int
        fun getShutterButtons(items: Map<CameraUIView.ShutterStates, ShutterButton.Item>): List<ShutterButton.Item>
        fun setMaskId(maskId: String)
        fun getSelectedTab(): Int
        fun isCameraReady(): Boolean
        fun setStoryName(name: String)
        val isLive: Boolean
        val isStory: Boolean
        val isLoop: Boolean
        val isMaskLoading: Boolean
        val isEditorOpen: Boolean
        val isFrontCamera: Boolean
        val filters: CameraAnalytics
    }

    /**
     * Starts with alpha 0, selectedIndex 0, lastIndex -1 and every flag false; callers mutate the
     * fields in place.
     */
    class ViewState {
        var alpha: Float = 0.0f
        var selectedIndex: Int = 0
        var lastIndex: Int = -1
        var flagA: Boolean = false
        var flagB: Boolean = false
        var flagC: Boolean = false
        var flagD: Boolean = false
        var flagE: Boolean = false
        var flagF: Boolean = false
        var flagG: Boolean = false
        var flagH: Boolean = false
        var flagI: Boolean = false
        var flagJ: Boolean = false
        var flagK: Boolean = false
        var flagL: Boolean = false
        var flagM: Boolean = false
        var flagN: Boolean = false
        var flagO: Boolean = false
        var flagP: Boolean = false
        var flagQ: Boolean = false
        var flagR: Boolean = false
        var flagS: Boolean = false
        var flagT: Boolean = false
        var flagU: Boolean = false
    }

    /**
     * Being a data class, equality and copy cover every constructor field. Each instance gets its
     * own default STORY-only list, and storyTarget defaults to -1 while imPeerId and publishFromId
     * default to 0.
     */
    data class Settings(var allowedSates: List<States> = mutableListOf(States.STORY),
                        var forcedSate: States = States.STORY,
                        var maskId: String? = null,
                        val parentStory: StoryEntryExtended? = null,
                        val analyticsAction: String? = null,
                        val prependMaskId: String? = null,
                        val cameraStartDelay: Long = 0,
                        var forceFrontCamera: Boolean = false,
                        var publishFromId: Int = 0,
                        var publishFromName: String? = null,
                        var storyTarget: Int = -1,
                        var storyTargetName: String? = null,
                        var storySharingInfo: StorySharingInfo? = null,
                        var imPeerId: Int = 0
    ) {
        /**
         * The argument is ignored; any call sets maskId to null.
         */
        fun clearMaskId(@Suppress("UNUSED_PARAMETER") apply: String) {
            this.maskId = null
        }

        /**
         * The argument is ignored; any call resets forceFrontCamera to false.
         */
        fun clearForceFrontCamera(@Suppress("UNUSED_PARAMETER") apply: Boolean) {
            this.forceFrontCamera = false
        }

    }
}
