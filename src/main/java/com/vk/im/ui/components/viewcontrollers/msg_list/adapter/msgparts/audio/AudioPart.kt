/*
 * Renders an audio attachment and forwards its taps and playback controls to the AdapterListener.
 * bind() stores the message, the forwarded message and the AttachAudio. It also keeps as content
 * whichever of the two holds the attachments: the forwarded message if present, else the message.
 * The adapter pushes the current AudioTrack through onAudioTrackChanged. updateView() shows the
 * playing state and seek bar only when that track's id matches this attach.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.audio

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.im.engine.models.attaches.AttachAudio
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MessageAttachments
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs
import com.vk.im.ui.media.audio.AudioTrack
import com.vk.im.ui.views.msg.MsgPartAudioView

class AudioPart(private val view: MsgPartAudioView) : EntryRenderer() {
    private var listener: AdapterListener? = null
    private var msg: Msg? = null
    private var fwdMsg: FwdMsg? = null
    private var content: MessageAttachments? = null
    private var attachAudio: AttachAudio? = null
    private var audioTrack: AudioTrack? = null

    override fun createView(inflater: LayoutInflater, group: ViewGroup): View {
        view.setOnClickListener {
            // Needs bind() to have run: msg and attachAudio are asserted with !!.
            listener?.onAttachClick(msg!!, fwdMsg, attachAudio!!)
        }
        view.setOnLongClickListener {
            // Returns false when no listener is set, leaving the long press unconsumed.
            listener?.onAttachLongClick(msg!!, fwdMsg, attachAudio!!) != null
        }

        view.setEventListener(object : MsgPartAudioView.PlaybackListener {
            override fun onPlayPauseClick(msgView: MsgPartAudioView) {
                // Pause only when the current track is this audio and playing. Otherwise play,
                // which covers another track playing or this one paused.
                val isSameAudio = audioTrack?.id == attachAudio?.id
                if (isSameAudio && audioTrack?.isPlaying == true) {
                    listener?.onAudioPauseClick(content!!, attachAudio!!) ?: return
                } else {
                    listener?.onAudioPlayClick(content!!, attachAudio!!)
                }
            }

            override fun onSeek(msgView: MsgPartAudioView, absValue: Float, fromUser: Boolean) {
                listener?.onAudioSeek(content!!, attachAudio!!, absValue)
            }
        })

        return view
    }

    override fun bind(args: MsgPartBindArgs) {
        listener = args.listener
        msg = args.msg
        fwdMsg = args.fwdMsg
        // The cast requires the forwarded message, or the message, to carry MessageAttachments.
        content = (fwdMsg ?: msg) as MessageAttachments
        attachAudio = args.attach as AttachAudio
        audioTrack = args.audioTrack
        val audio = attachAudio!!

        view.setTrackInfo(audio.artist, audio.title)
        updateView()
        bindTimeText(args, view)
    }

    /**
     * Matches by localId, whereas updateView compares the track's id with the attach's id.
     */
    fun matchesId(id: Int): Boolean {
        return attachAudio?.localId == id
    }

    override fun onAudioTrackChanged(track: AudioTrack?) {
        audioTrack = track
        updateView()
    }

    private fun updateView() {
        // A track of another audio counts as no track, so this row shows stopped with no seek bar.
        val currentAudio = audioTrack?.takeIf { it.id == attachAudio?.id }

        if (currentAudio == null) {
            view.setPlaying(false)
            view.setShowSeekBar(false)
        } else {
            view.setPlaying(currentAudio.isPlaying)
            view.setShowSeekBar(true)

            val indeterminate: Boolean
            val seekValue: Float
            val seekMax: Float
            // Nothing buffered yet: show an indeterminate progress
            if (currentAudio.isBuffering && currentAudio.bufferedProgress <= 0.0001f) {
                indeterminate = true
                seekValue = 0f
                seekMax = 0f
            } else {
                indeterminate = false
                seekValue = currentAudio.playProgress
                seekMax = if (currentAudio.isBuffering) currentAudio.bufferedProgress else 1f
            }
            view.setProgress(indeterminate, seekValue, seekMax)
        }
    }
}
