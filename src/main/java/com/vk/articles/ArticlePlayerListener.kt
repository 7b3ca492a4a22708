/*
 * Sends player state changes to the article page's script as JS calls on the UI thread. When a
 * track starts playing, the page first hears that the previously tracked track paused; any
 * non-playing state clears the tracked id.
 */
package com.vk.articles

import sova.x.audio.player.PlaybackInfo
import sova.x.audio.player.PlayerListener
import sova.x.audio.player.PlayerState

class ArticlePlayerListener(val webView: LiveView) : PlayerListener.EmptyPlayerListener() {

    private var currentTrackId: String? = null

    override fun onStateChanged(state: PlayerState?, playbackInfo: PlaybackInfo?) {
        val playerId = playbackInfo?.track?.getId() ?: "0"
        val jsState = if (state!!.isPlaying) "play" else "pause"
        if (state.isPlaying) {
            val id = currentTrackId
            currentTrackId = playerId
            // On the first play the previous id is null, so the page receives 'null' as the track
            // id.
            webView.post { webView.evaluateJs("Article.onAudioStateChanged('$id','pause')") }
        } else
            currentTrackId = null
        webView.post { webView.evaluateJs("Article.onAudioStateChanged('$playerId','$jsState')") }
    }
}
