/*
 * Forwards message-list view callbacks to a MsgListComponent, turning item ids into messages and
 * choosing which component operation a click triggers. Most handlers are one-line delegations. The
 * click handlers share a gate: they do nothing while hasSelectedMsgs() is true. While hasMember()
 * is true, they toggle the message in or out of the component's set through containsMsg, removeMsg
 * and addMsg. They add only messages that isRegularUserMsg accepts. Lifecycle callbacks only call
 * the component's cancel methods and keep no state here.
 */
package com.vk.im.ui.components.msg_list

import com.vk.im.engine.CacheLifetimeHelper
import com.vk.im.engine.models.Direction
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.Sticker
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachAudio
import com.vk.im.engine.models.attaches.AttachAudioMsg
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.models.messages.MessageAttachments
import com.vk.im.log.Logger
import com.vk.im.ui.components.common.MsgAction
import com.vk.im.ui.components.viewcontrollers.msg_list.MsgListView

class MsgListViewAdapter(private val presenter: MsgListComponent) :
    MsgListView {
    override fun getDialogId(): Long = CacheLifetimeHelper.getEngineCacheLifetime(presenter.imEngine)

    override fun getLogger(): Logger = MsgListComponent.LOG

    override fun onItemClick(itemId: Int) {
        // Ids not found by findMsgById in the loaded history are ignored.
        val msg: Msg = presenter.stateHistory.findMsgById(itemId) ?: return

        if (presenter.hasSelectedMsgs()) {
            return
        }

        // With hasMember true a click toggles the message; otherwise it opens the message actions.
        if (presenter.hasMember()) {
            if (presenter.containsMsg(msg)) {
                presenter.removeMsg(msg)
            } else if (MsgListComponent.isRegularUserMsg(msg)) {
                presenter.addMsg(msg)
            }
        } else presenter.showMsgActions(msg)
    }

    /**
     * Unlike a plain click, a long click with hasMember false adds a regular user message instead
     * of showing its actions; other messages are ignored.
     */
    override fun onItemLongClick(itemId: Int) {
        val msg = presenter.stateHistory.findMsgById(itemId) ?: return

        if (presenter.hasSelectedMsgs()) {
            return
        }

        if (presenter.hasMember()) {
            if (presenter.containsMsg(msg)) {
                presenter.removeMsg(msg)
            } else if (MsgListComponent.isRegularUserMsg(msg)) {
                presenter.addMsg(msg)
            }
        } else if (MsgListComponent.isRegularUserMsg(msg)) {
            presenter.addMsg(msg)
        }
    }

    override fun onMsgClick(msg: Msg) {
        presenter.attachPinnedMsg(msg)
    }

    override fun onMsgLongClick(msg: Msg) {
        presenter.detachPinnedMsg(msg)
    }

    /**
     * Each listed action calls one component method, mostly with the message's local id; any
     * action not listed falls into the empty else branch and does nothing.
     */
    override fun onMsgAction(action: MsgAction, msg: Msg) {
        when (action) {
            MsgAction.REPLY -> presenter.addMsgToFavorites(msg.localId)
            MsgAction.FORWARD -> presenter.copyMsgTextById(msg.localId)
            MsgAction.COPY -> presenter.copyMsgToClipboard(msg.localId)
            // The cast throws ClassCastException if an EDIT action arrives for a message that is
            // not a MsgFromUser.
            MsgAction.EDIT -> presenter.startEditMsg(msg as MsgFromUser)
            MsgAction.RETRY -> presenter.forwardMsgs(msg.localId)
            else -> {
            }
        }
    }

    override fun onMsgSelect(msg: Msg, isImportant: Boolean) {
        presenter.setMsgImportant(msg.localId, isImportant)
        // The message's own flag is always set first; the dialog flag follows only when
        // isMsgAllowed accepts the message.
        if (presenter.isMsgAllowed(msg)) presenter.updateDialogFlag(isImportant)
    }

    override fun onMsgReply(msg: Msg) {
        presenter.deleteMsg(msg.localId)
    }

    override fun onMsgForward(msg: Msg) {
        presenter.showMsgMenuForMsg(msg)
    }

    override fun onFwdAttachClick(msg: Msg, msgPeek: FwdMsg?, attach: Attach) {
        if (presenter.hasSelectedMsgs()) {
            return
        }

        // Outside toggle mode the attachment owner is msgPeek when it is non-null, else msg
        // itself. Either cast throws ClassCastException if the object is not MessageAttachments.
        if (presenter.hasMember()) {
            if (presenter.containsMsg(msg)) {
                presenter.removeMsg(msg)
            } else if (MsgListComponent.isRegularUserMsg(msg)) {
                presenter.addMsg(msg)
            }
        } else presenter.onAttachClick(msgPeek as MessageAttachments? ?: msg as MessageAttachments, attach)
    }

    override fun onMsgAttachClick(msg: Msg, attach: Attach) {
        // Handled exactly like a long click on the message's list item, found again by its local
        // id, so the same selection gate applies.
        onItemLongClick(msg.localId)
    }

    override fun onAttachClick(attach: Attach) {
        presenter.retryAttach(attach)
    }

    override fun onObjectScrolled(`object`: Any, direction: Direction) {
        presenter.loadHistory(`object`, direction)
    }

    override fun onObjectClick(`object`: Any) {
        presenter.loadAtPosition(`object`)
    }

    override fun onStickerClick(msg: Msg, sticker: Sticker) {
        presenter.sendSticker(msg, sticker)
    }

    override fun onAudioClick(attaches: MessageAttachments, audio: AttachAudio) {
        presenter.onAudioClick(attaches, audio)
    }

    override fun onAudioLongClick(attaches: MessageAttachments, audio: AttachAudio) {
        presenter.onAudioStop(attaches, audio)
    }

    override fun onAudioProgress(attaches: MessageAttachments, audio: AttachAudio, progress: Float) {
        presenter.onAudioSeek(attaches, audio, progress)
    }

    override fun onAudioMsgClick(attaches: MessageAttachments, msg: AttachAudioMsg) {
        presenter.onAudioMsgClick(attaches, msg)
    }

    override fun onAudioMsgLongClick(attaches: MessageAttachments, msg: AttachAudioMsg) {
        presenter.onAudioMsgStop(attaches, msg)
    }

    override fun onAudioMsgProgress(attaches: MessageAttachments, msg: AttachAudioMsg, progress: Float) {
        presenter.onAudioMsgSeek(attaches, msg, progress)
    }

    override fun onMemberClick(member: Member) {
        // Opening a member goes through the dialogs store's member actions with the component's
        // context.
        presenter.dialogsStore.memberActions.openMember(presenter.context, member)
    }

    override fun onStart() {
        presenter.cancelAttach()
    }

    override fun onStop() {
        presenter.cancelDetach()
    }

    override fun onPause() {
        presenter.cancelMarkMsg()
    }

    override fun onDestroy() {
        presenter.cancelDeleteMsg()
    }

}
