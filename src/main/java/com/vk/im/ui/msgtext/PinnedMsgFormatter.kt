/*
 * Produces the display text of a dialog's pinned message. formatText reads the dialog from cache
 * and wraps its pinned message as a MsgFromUser. It then gathers the peers that message refers to,
 * loads their profile info from cache, and formats the single message with MsgListFormatter for
 * the engine's current member. createText runs the same blocking work inside an RxJava Single and
 * reports exceptions through onError.
 */
package com.vk.im.ui.msgtext

import android.content.Context
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.dialogs.DialogsLoadParams
import com.vk.im.engine.commands.dialogs.GetDialogCmd
import com.vk.im.engine.commands.etc.MembersInfoGetArgs
import com.vk.im.engine.commands.etc.MembersInfoGetCmd
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.PeerIds
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.utils.collection.IntArrayList
import com.vk.im.engine.utils.peers.MessagePeers
import com.vk.im.ui.formatters.MsgListFormatter
import io.reactivex.Single

object PinnedMsgFormatter {

    @JvmStatic
    fun createText(context: Context, imEngine: ImEngine, dialogId: Int): Single<String> {
        return Single.create<String> { emitter ->
            try {
                val text = formatText(context, imEngine, dialogId)
                emitter.onSuccess(text)
            } catch (ex: Exception) {
                emitter.onError(ex)
            }
        }
    }

    fun formatText(context: Context, imEngine: ImEngine, dialogId: Int): String {
        val dialog = imEngine.executeBlocking(this, GetDialogCmd(
                DialogsLoadParams(IntArrayList.of(dialogId), Source.CACHE)
        )) as EntityIntMap<Dialog>
        // An empty string comes back both when the dialog is missing from the result and when it
        // has no pinned message, so callers cannot tell the two cases apart.
        val pinnedMsg = dialog.getValue(dialogId)?.pinnedMsg ?: return ""
        // The message is wrapped because both addMsgPeers and formatMessages here take it in the
        // MsgFromUser form.
        val msgFromUser = MsgFromUser(pinnedMsg)
        val peerIds = PeerIds()
        // This fills peerIds with the peers of this one message, and those are the only ids
        // requested below.
        MessagePeers.addMsgPeers(msgFromUser, peerIds)
        val membersResult = imEngine.executeBlocking(this, MembersInfoGetCmd(
                MembersInfoGetArgs.Builder()
                        .mergeIds(peerIds)
                        .setSource(Source.CACHE)
                        .setAwaitNetwork(true)
                        .setPayload(null)
                        .build()
        )) as ProfilesInfo
        val member = imEngine.member
        val formatter = MsgListFormatter(context)
        return formatter.formatMessages(listOf(msgFromUser), membersResult, member)
    }
}
