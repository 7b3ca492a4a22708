/*
 * Links a video player to system audio focus, the music stream volume, headset unplug events and
 * the window's system bars. Audio focus changes pass through AudioFocusListener, which records
 * them in the shared focusState and drives the PlayerControls listener. That includes the change
 * that requestFocus fires itself. Volume changes reach the VideoPlayer controller only as mute and
 * unmute transitions. A reappearing navigation bar or an unplugged headset pauses playback.
 * Headset and volume events arrive only between registerReceivers and unregisterReceivers.
 */
package com.vk.video

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.Window
import sova.media.Media
import sova.media.VideoPlayer
import sova.x.ViewUtils
import sova.x.audio.utils.ArtworkSize
import java.lang.ref.WeakReference

/**
 * The context and window are held weakly, so each method that needs them quietly does nothing once
 * they have been collected.
 */
class VideoFocusManager(context: Context, private val listener: VideoFocusManager.PlayerControls) {
    interface PlayerControls {
        fun resetPlayer()
        fun pausePlayback()
        fun resumePlayback()
        fun setVolume(volume: Float)
        fun isBlocked(): Boolean
        fun isPlaying(): Boolean
        fun getAdSession(): Media?
        fun setPaused(paused: Boolean)
    }
    
    private val contextRef = WeakReference(context)
    private var windowRef = WeakReference<Window?>(null)
    private var controller: VideoPlayer? = null
    /**
     * requestFocus cancels this runnable through ViewUtils before taking focus.
     */
    private val hideUiTask = Runnable { abandonFocus() }
    /**
     * Starts true, so the first visibility callback after bindWindow is ignored too. setFullscreen
     * sets it again before each change it makes.
     */
    private var skipUiChange = true
    
    private val volumeObserver = VolumeObserver(null)
    private val headsetReceiver = HeadsetReceiver()
    private val focusListener = AudioFocusListener()
    
    /**
     * paused and muted cache the last state sent to the controller, so only transitions are
     * reported.
     */
    private var paused = false
    private var muted = false
    /**
     * Holds 0 after abandonFocus, otherwise the last requestAudioFocus result or focus change.
     * requestFocus skips while it equals AUDIOFOCUS_GAIN_TRANSIENT (2).
     */
    private var focusState = 0
    
    fun setController(controller: VideoPlayer?) {
        this.controller = controller
    }
    
    fun bindWindow(window: Window) {
        windowRef = WeakReference(window)
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            // Ignore the change caused by our own setFullscreen call
            if (skipUiChange) {
                skipUiChange = false
                return@setOnSystemUiVisibilityChangeListener
            }
            
            // Navigation bar became visible again
            if ((visibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                // Posting runs the checks after the visibility dispatch. A playing video is marked
                // paused, and the player is reset unless an ad session is active.
                window.decorView.post {
                    if (listener.isPlaying()) {
                        listener.setPaused(true)
                        val adSession = listener.getAdSession()
                        if (adSession == null || !adSession.isActive()) {
                            listener.resetPlayer()
                        }
                    }
                }
            }
        }
    }
    
    fun setFullscreen(fullscreen: Boolean) {
        skipUiChange = true
        val window = windowRef.get()
        if (window != null) {
            // Callers pass whether the player's own UI is shown: the system bars show with it
            // and hide without it.
            if (!fullscreen) {
                window.decorView.systemUiVisibility = 
                    window.decorView.systemUiVisibility or (View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            } else {
                // ANDing with the inverted mask clears only these three flags and keeps every
                // other visibility bit.
                window.decorView.systemUiVisibility = 
                    window.decorView.systemUiVisibility and (View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION).inv()
            }
        }
    }
    
    /**
     * Returns null only when the context is gone. Success and any exception both give Unit, so a
     * failed registration goes unnoticed.
     */
    fun registerReceivers(): Unit? {
        return try {
            // Stamped before registering, so the broadcast delivered during registration falls
            // inside HeadsetReceiver's 1000 ms window.
            headsetReceiver.lastEventTime = SystemClock.elapsedRealtime()
            val context = contextRef.get()
            if (context != null) {
                context.registerReceiver(headsetReceiver, IntentFilter("android.intent.action.HEADSET_PLUG"))
                // true also watches descendant URIs, so a change to any system setting, not only
                // volume, ends in updateMuteState.
                context.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver)
            } else {
                null
            }
        } catch (ignored: Exception) {
            Unit
        }
    }
    
    /**
     * Same return rule as registerReceivers. Any exception from either unregister call is
     * swallowed.
     */
    fun unregisterReceivers(): Unit? {
        return try {
            val context = contextRef.get()
            if (context != null) {
                context.unregisterReceiver(headsetReceiver)
                context.contentResolver.unregisterContentObserver(volumeObserver)
            } else {
                null
            }
        } catch (ignored: Exception) {
            Unit
        }
    }
    
    fun abandonFocus() {
        val context = contextRef.get()
        if (context != null) {
            val audioManager = ArtworkSize.getAudioManager(context)
            if (audioManager != null) {
                audioManager.abandonAudioFocus(focusListener)
                // Reset only when an AudioManager was found, so the next requestFocus asks the
                // system again.
                focusState = 0
            }
        }
    }
    
    fun requestFocus() {
        ViewUtils.cancelDelayed(hideUiTask)
        // After a successful call, the synthetic change leaves focusState at 2, so repeat calls
        // only cancel hideUiTask. After AUDIOFOCUS_GAIN (1) or a loss, focus is requested again.
        if (focusState != 2) {
            val context = contextRef.get()
            if (context != null) {
                val audioManager = ArtworkSize.getAudioManager(context)
                if (audioManager != null) {
                    // The stored result is overwritten by the synchronous call below, which also starts the
                    // 1000 ms debounce window.
                    focusState = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    // Apply the transient gain immediately instead of waiting for the callback
                    focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                }
            }
        }
    }
    
    /**
     * Pausing notifies the controller only on the first call of a run, while resuming notifies on
     * every call. Without a controller, paused is left untouched.
     */
    fun updatePlayback(shouldPause: Boolean) {
        val currentController = controller ?: return
        
        if (shouldPause) {
            if (!paused) {
                paused = true
                currentController.onPaused()
            }
        } else {
            paused = false
            currentController.onResumed()
        }
    }
    
    fun updateMuteState() {
        val context = contextRef.get()
        // A missing context or AudioManager counts as not muted.
        val isMuted = context != null && ArtworkSize.getAudioManager(context)?.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
        
        // Example: the volume dropping from 3 to 0 calls onMuted once, and later 0 readings call
        // nothing. muted is updated even when no controller is set.
        if (muted != isMuted) {
            muted = isMuted
            val currentController = controller
            if (currentController != null) {
                if (!isMuted) {
                    currentController.onUnmuted()
                } else {
                    currentController.onMuted()
                }
            }
        }
    }
    
    /**
     * The handler argument is unused, and null goes to ContentObserver, so onChange is not posted
     * to any particular Handler.
     */
    private inner class VolumeObserver(handler: Handler?) : ContentObserver(null) {
        override fun onChange(selfChange: Boolean) {
            updateMuteState()
        }
    }
    
    private inner class HeadsetReceiver : BroadcastReceiver() {
        var lastEventTime: Long = 0
        
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            
            // Skip the sticky broadcast delivered right after registration
            if (SystemClock.elapsedRealtime() - lastEventTime > 1000) {
                // A state of 0 means unplugged. Plugging in, or a missing state, leaves playback
                // alone.
                if ("android.intent.action.HEADSET_PLUG" == intent.action && intent.getIntExtra("state", -1) == 0) {
                    listener.setPaused(true)
                    listener.pausePlayback()
                }
            }
        }
    }
    
    private inner class AudioFocusListener : AudioManager.OnAudioFocusChangeListener {
        private var lastChangeTime: Long = 0
        
        override fun onAudioFocusChange(focusChange: Int) {
            // Recorded before the blocked and debounce checks, so focusState follows every change
            // even when nothing else happens.
            focusState = focusChange
            if (listener.isBlocked()) return
            
            val currentTime = SystemClock.elapsedRealtime()
            // Example: requestFocus at 5000 ms handles the gain and sets lastChangeTime. A LOSS at
            // 5600 ms only updates focusState and playback continues, but one at 6100 ms pauses.
            if (currentTime - lastChangeTime > 1000) {
                lastChangeTime = currentTime
                when (focusChange) {
                    AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> {
                        listener.setVolume(1.0f)
                        // setVolume runs on the calling thread, while resume and pause are sent to
                        // the main thread.
                        ViewUtils.runOnMainThread {
                            listener.resumePlayback()
                        }
                    }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                        // Ducking lowers the volume to 0.2 without pausing. Any focus value not
                        // listed here changes nothing.
                        listener.setVolume(0.2f)
                    }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS -> {
                        listener.setVolume(0.0f)
                        ViewUtils.runOnMainThread {
                            listener.pausePlayback()
                        }
                    }
                }
            }
        }
    }
}
