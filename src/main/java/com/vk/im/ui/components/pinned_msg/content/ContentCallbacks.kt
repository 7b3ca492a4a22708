/*
 * Routes the pinned message view's user events to PinnedMsgComponent: text copy and the actions
 * menu, the two audio players, engine commands, and the optional ContentListener. A null listener
 * silently drops member and forwarded-attach clicks. List-level, selection and lifecycle callbacks
 * throw UnsupportedOperationException, so a call to any of them fails fast instead of being
 * ignored.
 */
package com.vk.im.ui.components.pinned_msg.content

import android.support.annotation.UiThread

import com.vk.im.engine.CacheLifetimeHelper
import com.vk.im.engine.commands.etc.AttachCancelUploadCmd
import com.vk.im.engine.models.Direction
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.Sticker
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachAudio
import com.vk.im.engine.models.attaches.AttachAudioMsg
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MessageAttachments
import com.vk.im.ui.components.common.MsgAction
import com.vk.im.ui.components.msg_list.tasks.UpdateStickerCmd
import com.vk.im.ui.components.viewcontrollers.msg_list.MsgListView
import com.vk.im.ui.media.audio.AudioTrack
import com.vk.im.ui.media.audiomsg.AudioMsgTrack

@UiThread
class ContentCallbacks(
    private val presenter: PinnedMsgComponent
) : MsgListView {

    override fun onItemClick(position: Int) {
        // Any click on the item, whatever its position, opens the message actions menu.
        presenter.showMsgActions()
    }

    override fun onItemLongClick(position: Int) = Unit// Nothing to do

    override fun onMsgAction(action: MsgAction, msg: Msg) {
        // Only COPY has an effect; every other action returns without doing anything.
        when (action) {
            MsgAction.COPY -> presenter.copyMsgText()
            else -> return // nothing to do
        }
    }

    override fun onMsgAttachClick(msg: Msg, attach: Attach) {
        // Nothing to do
    }

    override fun onFwdAttachClick(msg: Msg, nested: FwdMsg?, attach: Attach) {
        // Safe call: with no listener attached, the click is dropped.
        presenter.listener?.onAttachClick(msg, nested, attach)
    }

    override fun onAttachClick(attach: Attach) {
        // Builds an AttachCancelUploadCmd from the attach's localId and submits it to the engine,
        // so the engine handles the work off this callback.
        val task = AttachCancelUploadCmd(attach.localId)
        presenter.imEngine.submitCommand(task)
    }

    override fun onAudioClick(container: MessageAttachments, audio: AttachAudio) {
        val audioPlayer = presenter.audioPlayer
        val curTrack = audioPlayer.getCurrentTrack()
        // Clicking the audio that is already the current track (same id) advances the player with
        // playNext instead of restarting it.
        if (curTrack != null && curTrack.id == audio.id) {
            audioPlayer.playNext()
        } else {
            // Otherwise every AttachAudio in the container becomes the playlist, and the clicked
            // audio is the start track; for example, a click on the second of three tracks queues
            // all three.
            val audios = container.getAttachesOf(AttachAudio::class.java, true)
            val audioTracks = ArrayList<AudioTrack>(audios.size)
            audios.mapTo(audioTracks) { AudioTrack(it) }
            audioPlayer.playPlaylist(audioTracks, AudioTrack(audio))
        }
    }

    override fun onAudioLongClick(container: MessageAttachments, audio: AttachAudio) {
        presenter.audioPlayer.stop()
    }

    override fun onAudioProgress(container: MessageAttachments, audio: AttachAudio, seek: Float) {
        presenter.audioPlayer.setProgress(seek)
    }

    override fun onAudioMsgClick(container: MessageAttachments, audioMsg: AttachAudioMsg) {
        // Unlike plain audio, there is no current-track check: each click resets the voice-message
        // player with all AudioMsgTrack items and the clicked one.
        val audios = container.getAttachesOf(AttachAudioMsg::class.java, true)
        val audioTracks = ArrayList<AudioMsgTrack>(audios.size)
        audios.mapTo(audioTracks) { AudioMsgTrack(it) }
        presenter.audioMsgPlayer.setTracks(audioTracks, AudioMsgTrack(audioMsg))
    }

    override fun onAudioMsgLongClick(container: MessageAttachments, audioMsg: AttachAudioMsg) {
        presenter.audioMsgPlayer.pause()
    }

    override fun onAudioMsgProgress(
        container: MessageAttachments,
        audioMsg: AttachAudioMsg,
        seek: Float
    ) {
        presenter.audioMsgPlayer.seekTo(seek)
    }

    override fun onStickerClick(msg: Msg, sticker: Sticker) {
        // The sticker update runs as an engine command tagged with ContentLogs.tag.
        val task = UpdateStickerCmd(msg, sticker, ContentLogs.tag)
        presenter.imEngine.submitCommand(task)
    }

    override fun onMemberClick(member: Member) {
        presenter.listener?.onMemberClick(member)
    }

    /**
     * These list-level callbacks throw UnsupportedOperationException through throwUnexpected.
     */
    override fun onObjectClick(contentId: Any) = throwUnexpected()
    override fun onObjectScrolled(contentId: Any, direction: Direction) = throwUnexpected()
    override fun onMsgClick(msg: Msg) = throwUnexpected()
    override fun onMsgLongClick(msg: Msg) = throwUnexpected()
    override fun onMsgForward(msg: Msg) = throwUnexpected()
    override fun onMsgSelect(msg: Msg, select: Boolean) = throwUnexpected()
    /**
     * Reply is accepted as a no-op rather than throwing.
     */
    override fun onMsgReply(msg: Msg) = Unit
    override fun getLogger(): com.vk.im.log.Logger = ContentLogs.logger
    override fun getDialogId(): Long = CacheLifetimeHelper.getEngineCacheLifetime(presenter.imEngine)

    override fun onStart() = throwUnexpected()
    override fun onStop() = throwUnexpected()
    override fun onPause() = throwUnexpected()
    override fun onDestroy() = throwUnexpected()

    private fun throwUnexpected() {
        throw UnsupportedOperationException("Expecting this method not to be called")
    }
}
