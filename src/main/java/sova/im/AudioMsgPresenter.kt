/*
 * Connects an audio-message UI to the shared AudioMessagePlayers and AudioMessageCommands
 * playback. UI calls such as setTracks, pause and seekTo go through a storage-permission request
 * before they are sent as commands. Track start and stop callbacks come back through
 * AudioMessageListener, are moved onto the main thread and merged into activeTrack. attach
 * registers with AudioMessagePlayers and keeps the activity, and play unregisters and ends the
 * session. Changes to the list or the active track end in notifyListeners, which passes this
 * presenter to each AudioMsgPlayerListener.
 */
package sova.im

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.support.annotation.UiThread
import com.vk.core.util.MainThread2
import com.vk.im.ui.media.audiomsg.AudioMsgPlayer
import com.vk.im.ui.media.audiomsg.AudioMsgPlayerListener
import com.vk.im.ui.media.audiomsg.AudioMsgTrack
import com.vk.permission.PermissionHelper
import sova.x.R
import sova.x.audio.AudioFacade
import sova.app.media.audio.AudioMessageCommands
import sova.app.media.audio.AudioMessagePlayers
import sova.app.media.audio.AudioMessageListener
import java.lang.ref.WeakReference
import java.util.Collections

@UiThread
class AudioMsgPresenter : AudioMsgPlayer, AudioFacade.Client, AudioMessageListener {

    private var attached = false
    /**
     * acquired and released are one-way flags that are never reset, so a second attach or a second
     * play throws: each instance is attached once and torn down once.
     */
    private var acquired = false
    private var released = false

    /**
     * Starts out empty, and runWithStoragePermission reads it with !!, so the permission-gated
     * calls need attach to have run and the activity to still be reachable, otherwise they throw
     * NullPointerException.
     */
    private var activityRef = WeakReference<Activity>(null)
    private val listeners = ArrayList<AudioMsgPlayerListener>()
    /**
     * Bound to the main looper so that player callbacks from other threads can be replayed on the
     * UI thread; play empties its queue.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val trackList = ArrayList<AudioMsgTrack>()
    private val trackListView: List<AudioMsgTrack> = Collections.unmodifiableList(trackList)

    /**
     * The presenter's own track object, null when nothing is selected; once it exists, applyTrack
     * updates this same instance in place.
     */
    private var activeTrack: AudioMsgTrack? = null

    override val currentTrack: AudioMsgTrack?
        get() {
            MainThread2.ensureMainThread()
            return activeTrack
        }

    override fun attach(activity: Activity) {
        if (acquired) {
            throw IllegalStateException("Already acquired!")
        }
        activityRef = WeakReference(activity)
        MainThread2.ensureMainThread()

        acquired = true
        clearTracks()

        attached = true
        // The player is started and this presenter registered only after the reset, so callbacks
        // that arrive later build on empty state.
        AudioMessagePlayers.start(activity, this)
        AudioMessagePlayers.addListener(this, this)
        notifyListeners()
    }

    override fun play() {
        if (released) {
            throw IllegalStateException("Already released!")
        }
        MainThread2.ensureMainThread()

        // Unregisters before stopping, then drops queued applyTrack posts, so a callback delivered
        // earlier cannot rewrite activeTrack after the state is cleared below.
        AudioMessagePlayers.removeListener(this, this)
        AudioMessagePlayers.stop(this)
        handler.removeCallbacksAndMessages(null)
        released = true
        clearTracks()
        attached = false
        notifyListeners()
    }

    /**
     * Player callbacks may arrive off the UI thread, so they run at once only on the main thread
     * and are otherwise posted to handler; applyTrack therefore always runs on the main thread.
     */
    override fun onTrackStarted(track: AudioMsgTrack?) {
        if (MainThread2.isMainThread) {
            applyTrack(track)
        } else {
            handler.post { applyTrack(track) }
        }
    }

    override fun onTrackStopped(track: AudioMsgTrack) {
        if (MainThread2.isMainThread) {
            applyTrack(track)
        } else {
            handler.post { applyTrack(track) }
        }
    }

    override fun addListener(listener: AudioMsgPlayerListener) {
        MainThread2.ensureMainThread()
        listeners.add(listener)
    }

    override fun removeListener(listener: AudioMsgPlayerListener) {
        MainThread2.ensureMainThread()
        listeners.remove(listener)
    }

    override val isPlaying: Boolean
        get() {
            MainThread2.ensureMainThread()
            // False when no track is active.
            return activeTrack?.playing == true
        }

    private fun clearTracks() {
        trackList.clear()
        activeTrack = null
    }

    private fun notifyListeners() {
        for (i in listeners.indices) {
            listeners[i].onPlayerUpdated(this)
        }
    }

    override fun setTracks(trackList: List<AudioMsgTrack>, track: AudioMsgTrack?) {
        MainThread2.ensureMainThread()
        // The list is not applied here but handed to runWithStoragePermission, so trackList stays
        // unchanged until that block runs.
        runWithStoragePermission { applyTrackList(trackList, track) }
    }

    /**
     * Starts initialTrack only if trackList holds a track with the same localId. An unknown track
     * leaves activeTrack and playback as they were, but listeners are still notified. A null
     * argument clears the selection and stops playback.
     */
    private fun selectTrack(initialTrack: AudioMsgTrack?) {
        if (initialTrack != null) {
            var exists = false
            for (i in 0 until trackList.size) {
                if (trackList[i].localId == initialTrack.localId) {
                    exists = true
                    break
                }
            }
            if (exists) {
                // Stores the result of copy() rather than the caller's object, because applyTrack
                // later writes into activeTrack with copyFrom.
                activeTrack = initialTrack.copy()
                AudioMessageCommands.playTrack(activeTrack!!, "change track")
            }
        } else {
            activeTrack = null
            AudioMessageCommands.stop()
        }
        notifyListeners()
    }

    /**
     * Merges a player report into activeTrack: null clears it, the first non-null report is
     * copied, and later reports overwrite the existing object through copyFrom.
     */
    private fun applyTrack(track: AudioMsgTrack?) {
        MainThread2.ensureMainThread()
        attached = false
        if (track == null) {
            activeTrack = null
        } else {
            if (activeTrack == null) {
                activeTrack = track.copy()
            } else {
                activeTrack!!.copyFrom(track)
            }
        }
        notifyListeners()
    }

    /**
     * Replaces the list as a whole, and clearTracks also drops activeTrack, so a new list has no
     * selection until selectTrack finds track in it. For example, tracks [A, B] with track B sets
     * the playlist, requests permission again and plays B, while an empty list stops playback
     * whatever track is.
     */
    private fun applyTrackList(tracks: List<AudioMsgTrack>, track: AudioMsgTrack?) {
        clearTracks()
        trackList.addAll(tracks)

        if (!tracks.isEmpty()) {
            // The playlist gets its own ArrayList, so later changes to the caller's list do not
            // reach it.
            AudioMessageCommands.setPlaylist(ArrayList(tracks))
            if (track != null) {
                MainThread2.ensureMainThread()
                runWithStoragePermission { selectTrack(track) }
            }
        } else {
            AudioMessageCommands.stop()
        }
        notifyListeners()
    }

    override fun release() {
        MainThread2.ensureMainThread()
        // Only stops playback; listeners stay registered and the track state is kept.
        AudioMessageCommands.stop()
    }

    override fun pause() {
        MainThread2.ensureMainThread()
        runWithStoragePermission { pauseInternal() }
    }

    override fun seekTo(playPosition: Float) {
        MainThread2.ensureMainThread()
        runWithStoragePermission { seekInternal(playPosition) }
    }

    private fun pauseInternal() {
        AudioMessageCommands.pause()
    }

    private fun seekInternal(position: Float) {
        AudioMessageCommands.seek(position)
    }

    /**
     * Hands block to PermissionHelper together with the external-storage permissions and a message
     * resource instead of calling it, so whether and when the action runs is up to that helper.
     */
    private fun runWithStoragePermission(block: () -> Unit) {
        val activity = activityRef.get()!!
        PermissionHelper.requestPermissionsWithFragment(activity, PermissionHelper.externalStoragePermissions, R.string.permissions_storage, R.string.permissions_storage, block)
    }

    override fun onServiceUnbound() {

    }
}
