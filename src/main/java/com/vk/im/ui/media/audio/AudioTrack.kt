package com.vk.im.ui.media.audio

import com.vk.im.engine.models.attaches.AttachAudio

/**
 * A music track as the audio player plays it. Equal tracks have the same id and owner; the
 * playback state is left out.
 */
class AudioTrack(
        val id: Int,
        val ownerId: Int,
        val artist: String,
        val title: String,
        val url: String,
        val duration: Int,
        var isPlaying: Boolean = false
) {
    /** Played and buffered share of the track, 0 to 1. */
    var playProgress: Float = 0f
    var bufferedProgress: Float = 0f
    var isBuffering: Boolean = false


    constructor(audio: AttachAudio) : this(audio.id, audio.ownerId, audio.artist, audio.title,
            audio.fileUrl, audio.durationInSeconds)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AudioTrack) return false
        return id == other.id && ownerId == other.ownerId
    }

    override fun hashCode(): Int = 31 * id + ownerId

    override fun toString(): String = "AudioTrack(id=$id, ownerId=$ownerId, isPlaying=$isPlaying)"
}
