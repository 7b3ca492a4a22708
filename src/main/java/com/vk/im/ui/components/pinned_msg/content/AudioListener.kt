/*
 * Forwards every audio player change to the content component's updateAudioState, whichever player
 * changed.
 */
package com.vk.im.ui.components.pinned_msg.content

import android.support.annotation.UiThread
import com.vk.im.ui.media.audio.AudioPlayer
import com.vk.im.ui.media.audio.AudioPlayerListener

@UiThread
class AudioListener(private val content: PinnedMsgComponent) : AudioPlayerListener {

    override fun onPlayerChanged(audioPlayer: AudioPlayer) {
        content.updateAudioState()
    }
}
