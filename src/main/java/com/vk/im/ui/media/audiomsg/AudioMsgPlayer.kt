/*
 * Defines the UI-thread contract for playing voice messages: callers attach an Activity, set a
 * track list with a current track, then play, pause, seek by a 0 to 1 fraction and release, while
 * listeners observe changes.
 */
package com.vk.im.ui.media.audiomsg

import android.app.Activity
import android.support.annotation.FloatRange
import android.support.annotation.UiThread

@UiThread
interface AudioMsgPlayer {
    val currentTrack: AudioMsgTrack?
    val isPlaying: Boolean

    fun attach(activity: Activity)

    fun addListener(listener: AudioMsgPlayerListener)

    fun removeListener(listener: AudioMsgPlayerListener)

    fun setTracks(tracks: List<AudioMsgTrack>, curTrack: AudioMsgTrack?)

    fun play()

    fun pause()

    fun seekTo(@FloatRange(from = 0.0, to = 1.0) position: Float)

    fun release()
}
