package com.vk.voip

import android.content.Context
import android.media.AudioManager

/**
 * Routes call audio: communication mode while the call service runs, the loudspeaker as the call
 * screen sets it; release() gives back the mode and speaker state found at the start.
 */
class AudioRouter(context: Context) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val savedMode = audioManager.mode
    private val savedSpeaker = audioManager.isSpeakerphoneOn
    private var released = false

    fun applySpeakerState() {
        if (released) return
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = VoipViewModel.loudspeakerOn
    }

    fun release() {
        if (released) return
        released = true
        audioManager.isSpeakerphoneOn = savedSpeaker
        audioManager.mode = savedMode
    }
}
