/*
 * Forwards every audio message player update to the content component's updateAudioMsgState,
 * ignoring which player sent it.
 */
package com.vk.im.ui.components.pinned_msg.content

import android.support.annotation.UiThread
import com.vk.im.ui.media.audiomsg.AudioMsgPlayer
import com.vk.im.ui.media.audiomsg.AudioMsgPlayerListener

@UiThread
class AudioMsgListener(private val content: PinnedMsgComponent) : AudioMsgPlayerListener {

    override fun onPlayerUpdated(audioMsgPlayer: AudioMsgPlayer) {
        content.updateAudioMsgState()
    }
}
