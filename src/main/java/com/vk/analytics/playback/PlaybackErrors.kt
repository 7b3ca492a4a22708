/*
 * Builds analytics Event objects that describe playback failures. playbackErrorEvent maps an
 * ExoPlaybackException type to an event name and attaches the exception's message under
 * key_decoder. It returns null for any type other than source, renderer or unexpected.
 * videoStreamErrorEvent builds a stream error event that carries the owner and video ids as
 * strings.
 */
package com.vk.analytics.playback

import android.text.TextUtils
import com.google.android.exoplayer2.ExoPlaybackException
import com.vk.analytics.eventtracking.Event

class PlaybackErrors private constructor() {

    companion object {
        @JvmField
        val instance = PlaybackErrors()

        @JvmStatic
        fun playbackErrorEvent(e: ExoPlaybackException, isVideo: Boolean): Event? {
            val type: String
            var decoder: String
            // Source and unexpected failures both become ERROR.PLAYER, and renderer failures take
            // their name from isVideo. For example, a renderer error with isVideo=false yields
            // ERROR.DECODER_AUDIO.
            when (e.type) {
                ExoPlaybackException.TYPE_SOURCE -> {
                    type = "ERROR.PLAYER"
                    decoder = e.sourceException?.message.orEmpty()
                }
                ExoPlaybackException.TYPE_RENDERER -> {
                    type = if (isVideo) "ERROR.DECODER_VIDEO" else "ERROR.DECODER_AUDIO"
                    decoder = e.rendererException?.message.orEmpty()
                }
                ExoPlaybackException.TYPE_UNEXPECTED -> {
                    type = "ERROR.PLAYER"
                    decoder = e.unexpectedException?.message.orEmpty()
                    // Any message containing "Unable to connect to" is replaced by one fixed text.
                    // Events that differ only in the rest of that message then carry the same
                    // key_decoder value.
                    if (!TextUtils.isEmpty(decoder) && decoder.contains("Unable to connect to")) {
                        decoder = "Unable to connect to source."
                    }
                }
                else -> return null
            }

            val builder = Event.Builder()
                    .name(type)
            // The decoder message is only attached when there is one
            if (decoder.isNotEmpty()) {
                builder.param("key_decoder", decoder)
            }
            return builder.build()
        }

        @JvmStatic
        fun videoStreamErrorEvent(ownerId: Int, videoId: Int): Event {
            return Event.Builder()
                    .name("ERROR.VIDEO_STREAM")
                    .param("key_video_oid", ownerId.toString())
                    .param("key_video_vid", videoId.toString())
                    .build()
        }
    }
}
