/*
 * Renders a voice-message attachment inside a message list row. createView inflates the layout
 * once, caches the child views and the play/pause resources, and wires click, long-click, icon and
 * waveform-seek handlers that forward to the AdapterListener. bind must run before any handler
 * fires, because the handlers read msg, userContentMsg and audioAttach with non-null assertions.
 * Playback state arrives through bind or onAudioMsgTrackChanged, and both lead into updateViews,
 * which sets the icon, its accessibility text and the waveform state according to whether the
 * track refers to this attachment.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts

import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.vk.core.extensions.setClickListener
import com.vk.im.engine.models.attaches.AttachAudioMsg
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MessageAttachments
import com.vk.im.ui.R
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs
import com.vk.im.ui.formatters.DurationFormatter
import com.vk.im.ui.media.audiomsg.AudioMsgTrack
import com.vk.im.ui.views.WaveFormView
import com.vk.im.ui.views.WaveFormView.WaveFormChangeListener

class AudioMsgPart : EntryRenderer() {
    private var listener: AdapterListener? = null
    private var msg: Msg? = null
    private var fwdMsg: FwdMsg? = null
    private var userContentMsg: MessageAttachments? = null
    private var audioAttach: AttachAudioMsg? = null
    private var track: AudioMsgTrack? = null

    private lateinit var iconView: ImageView
    private lateinit var waveFormView: WaveFormView
    private lateinit var durationView: TextView
    private lateinit var timeView: TextView

    private lateinit var playDrawable: Drawable
    private lateinit var playContentDescription: String
    private lateinit var pauseDrawable: Drawable
    private lateinit var pauseContentDescription: String

    private lateinit var durationFormatter: DurationFormatter
    /**
     * Reused across binds and cleared before each duration is appended, so text from an earlier
     * message never accumulates in front of the new one.
     */
    private lateinit var durationSb: StringBuilder

    override fun createView(inflater: LayoutInflater, parent: ViewGroup): View {
        val context = parent.context

        val view = inflater.inflate(R.layout.vkim_msg_part_audiomsg, parent, false)
        iconView = view.findViewById(R.id.icon)
        waveFormView = view.findViewById(R.id.waveform)
        durationView = view.findViewById(R.id.duration)
        timeView = view.findViewById(R.id.time)

        playDrawable = ContextCompat.getDrawable(context, R.drawable.vkim_ic_attach_audio_play)!!
        playContentDescription = context.getString(R.string.vkim_accessibility_icon_play)
        pauseDrawable = ContextCompat.getDrawable(context, R.drawable.vkim_ic_attach_audio_pause)!!
        pauseContentDescription = context.getString(R.string.vkim_accessibility_icon_pause)

        durationFormatter = DurationFormatter()
        durationSb = StringBuilder()

        view.setClickListener {
            val listener = listener
            if (listener != null) {
                val msg = this@AudioMsgPart.msg!!
                val fwdMsg = this@AudioMsgPart.fwdMsg
                val audioAttach = this@AudioMsgPart.audioAttach!!
                listener.onAttachClick(msg, fwdMsg, audioAttach)
            }
        }

        view.setOnLongClickListener {
            val listener = listener
            if (listener != null) {
                val msg = this@AudioMsgPart.msg!!
                val fwdMsg = this@AudioMsgPart.fwdMsg
                val audioAttach = this@AudioMsgPart.audioAttach!!
                listener.onAttachLongClick(msg, fwdMsg, audioAttach)
            }
            // The long press is consumed only when a listener exists; with no listener it returns
            // false and the event is not treated as handled.
            listener != null
        }

        iconView.setClickListener {
            // The action follows the live state: if the track's localId matches this attachment
            // and it is playing, a tap pauses; in every other case, including no track at all, a
            // tap asks to play.
            if (isCurrentTrackPlaying) {
                val listener = listener
                if (listener != null) {
                    val userContentMsg = this@AudioMsgPart.userContentMsg!!
                    val audioAttach = this@AudioMsgPart.audioAttach!!
                    listener.onAudioPauseClick(userContentMsg, audioAttach)
                }
            } else {
                val listener = listener
                if (listener != null) {
                    val userContentMsg = this@AudioMsgPart.userContentMsg!!
                    val audioAttach = this@AudioMsgPart.audioAttach!!
                    listener.onAudioPlayClick(userContentMsg, audioAttach)
                }
            }
        }

        waveFormView.setOnWaveFormChangeListener(object : WaveFormChangeListener {
            override fun onWaveFormChanged(view: WaveFormView, progress: Float, fromUser: Boolean) {
                // Only changes flagged fromUser are forwarded as seeks; changes reported with
                // fromUser false are ignored here.
                if (fromUser) {
                    val listener = listener
                    if (listener != null) {
                        val userContentMsg = this@AudioMsgPart.userContentMsg!!
                        val audioAttach = this@AudioMsgPart.audioAttach!!
                        listener.onAudioSeek(userContentMsg, audioAttach, progress)
                    }
                }
            }
        })

        return view
    }

    override fun bind(args: MsgPartBindArgs) {
        listener = args.listener
        msg = args.msg
        fwdMsg = args.fwdMsg
        // The forwarded message, when present, carries the content shown by this part
        userContentMsg = (fwdMsg ?: msg) as MessageAttachments
        audioAttach = args.attach as AttachAudioMsg
        track = args.track
        waveFormView.setWaveForm(audioAttach!!.waveForm)
        // Empties the shared buffer so the formatter appends into a blank builder for this
        // attachment's duration.
        durationSb.setLength(0)
        durationFormatter.appendDuration(audioAttach!!.duration, durationSb)
        durationView.text = durationSb
        bindTimeText(args, timeView)
        updateViews()
    }

    /**
     * False before the first bind, since no attachment is set yet; otherwise compares the bound
     * attachment's localId with the given id.
     */
    fun matchesAudioId(id: Int): Boolean {
        val audioAttach = audioAttach
        return audioAttach != null && audioAttach.localId == id
    }

    /**
     * A null track is stored as well, and updateViews then shows the idle play state.
     */
    override fun onAudioMsgTrackChanged(track: AudioMsgTrack?) {
        this.track = track
        updateViews()
    }

    private val isCurrentTrackPlaying: Boolean
        /**
         * Both sides use safe calls, so with no track and no attachment the ids compare equal as
         * null, but the playing check still makes the result false.
         */
        private get() = track?.localId == audioAttach?.localId && track?.playing == true

    private fun updateViews() {
        // Idle state covers no track, no attachment, or a track for a different localId: the
        // waveform is shown full and disabled so it cannot be dragged to seek.
        if (track == null || audioAttach == null || track!!.localId != audioAttach!!.localId) {
            iconView.setImageDrawable(playDrawable)
            iconView.contentDescription = playContentDescription
            waveFormView.setProgress(1.0f)
            waveFormView.isEnabled = false
        } else {
            if (track!!.playing) {
                iconView.setImageDrawable(pauseDrawable)
                iconView.contentDescription = pauseContentDescription
            } else {
                iconView.setImageDrawable(playDrawable)
                iconView.contentDescription = playContentDescription
            }
            // While loading, the waveform spins indeterminately and seeking is blocked.
            if (track!!.loading) {
                waveFormView.setIndeterminate(true)
                waveFormView.isEnabled = false
            } else {
                waveFormView.setIndeterminate(false)
                // Zero progress is not applied, so the previous value stays; for example, after
                // the idle branch set 1.0, a freshly started track at 0.0 still shows a full
                // waveform until its progress rises above zero.
                if (track!!.playProgress > 0.0f) {
                    waveFormView.setProgress(track!!.playProgress)
                }
                waveFormView.isEnabled = true
            }
        }
    }
}
