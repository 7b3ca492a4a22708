/*
 * Chat calls go straight to AudioFacade after converting AudioTrack to MusicTrack, and playback
 * info is converted back on read. In the other direction, this object is registered as
 * AudioFacade's listener only while chat listeners are attached, and it turns each state or track
 * change into onPlayerChanged.
 */
package sova.im

import com.vk.im.ui.media.audio.AudioPlayer
import com.vk.im.ui.media.audio.AudioPlayerListener
import com.vk.im.ui.media.audio.AudioTrack
import sova.x.audio.AudioFacade
import sova.x.audio.MusicTrack
import sova.x.audio.player.PlaybackInfo
import sova.x.audio.player.PlayerListener
import sova.x.audio.player.PlayerState

/**
 * The chat's music player (ImBridge.audioPlayer): plays the tracks of a message through the app's
 * player (AudioFacade) and tells the chat's listeners when that player changes.
 */
class AudioPlayerProvider : PlayerListener.EmptyPlayerListener(), AudioPlayer {

    private val listeners = ArrayList<AudioPlayerListener>()

    override fun playPlaylist(tracks: List<AudioTrack>, track: AudioTrack?) {
        val musicTracks = tracks.map { MusicTrack(it.id, it.ownerId, it.artist, it.title, it.duration, it.url) }
        // indexOf gives -1 for a null or absent track, so playback then starts at the first track.
        AudioFacade.playList(musicTracks, Math.max(0, tracks.indexOf(track)), null, false)
    }

    override fun pause() = AudioFacade.pause()

    override fun play() = AudioFacade.play()

    override fun playNext() = AudioFacade.playNext()

    override fun stop() = AudioFacade.stop()

    /**
     * The 0–1 fraction becomes the 0–100 scale that getCurrentTrack divides back by 100: 0.5 seeks
     * to 50.
     */
    override fun setProgress(progress: Float) = AudioFacade.seekTo((progress * 100).toInt())

    override fun getCurrentTrack(): AudioTrack? {
        val info = AudioFacade.getPlaybackInfo()
        val track = info.track ?: return null
        // A missing artist, title or url becomes an empty string; with no current track the method
        // returns null.
        return AudioTrack(track.id, track.ownerId, track.artist ?: "", track.title ?: "", track.url ?: "", track.duration,
                AudioFacade.getPlayerState().isPlaying).apply {
            playProgress = info.progress / 100f
            bufferedProgress = info.buffered / 100f
        }
    }

    override fun addListener(listener: AudioPlayerListener) {
        // Registers with AudioFacade only for the first listener, and removeListener unregisters
        // after the last, so the facade holds this object only while the chat listens.
        if (listeners.isEmpty()) {
            AudioFacade.addListener(this, false)
        }
        listeners.add(listener)
    }

    override fun removeListener(listener: AudioPlayerListener) {
        listeners.remove(listener)
        if (listeners.isEmpty()) {
            AudioFacade.removeListener(this)
        }
    }

    override fun onStateChanged(playerState: PlayerState, playbackInfo: PlaybackInfo) = notifyChanged()

    override fun onTrackChanged(playbackInfo: PlaybackInfo) = notifyChanged()

    private fun notifyChanged() {
        // Iterates over a copy so that a listener can remove itself inside onPlayerChanged.
        for (listener in ArrayList(listeners)) {
            listener.onPlayerChanged(this)
        }
    }
}
