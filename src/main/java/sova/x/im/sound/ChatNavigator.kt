/*
 * Carries out the IM UI's dialog navigation by building app fragment intents. Each method picks
 * one fragment builder, sets the peer, dialog or message arguments and starts it right away.
 * Forwarding instead opens the dialogs list for a result. Each interface method is mapped to
 * exactly one fragment, so changing a route means changing only its builder line.
 */
package sova.x.im.sound

import android.content.Context
import android.content.Intent
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.messages.Msg
import com.vk.im.ui.bridge.DialogActions
import com.vk.navigation.ActivityHost
import com.vk.navigation.FragmentLauncher
import sova.x.MainActivity
import sova.x.fragments.messages.ChatAttachmentHistoryFragment
import sova.app.fragments.messages.chat.ChatFragment
import sova.app.fragments.messages.chat.vc.MsgSendVc
import sova.x.fragments.messages.chat_invite.make_link.ChatMakeLinkFragment
import sova.x.fragments.messages.chat_settings.ChatSettingsFragment
import sova.app.fragments.messages.dialogs.DialogsFragment
import sova.app.fragments.messages.pinned_msg_view.PinnedMsgViewFragment

object ChatNavigator : DialogActions {

    override fun openDialogs(context: Context) {
        // CLEAR_TOP closes the activities above an existing MainActivity instead of stacking a new
        // one on top of them.
        FragmentLauncher(DialogsFragment::class.java, MainActivity::class.java).createIntent(context)
                .apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) }
                .also(context::startActivity)
    }

    override fun forwardMessages(host: ActivityHost, msgs: Collection<Msg>) {
        // Only messages with a positive vkId are forwarded, by their local ids; if none remain,
        // nothing starts. The host must have a context, or the !! throws.
        msgs.filter { it.vkId > 0 }
                .map { it.localId }
                .takeIf { it.isNotEmpty() }?.also {
                    val intent = DialogsFragment.Builder().setForward(true).setForwardedMessages(it).createIntent(host.getContext()!!)
                    // The picker's result comes back under MsgSendVc's forward request code.
                    host.startForResult(intent, MsgSendVc.REQUEST_CODE_FWD_MESSAGES)
                }
    }

    override fun openChatWith(context: Context, peerId: Int, ref: String) =
            ChatFragment.Builder().withPeerId(peerId).withEntryPoint(ref).startNow(context)

    override fun openDialogWith(context: Context, dialog: Dialog, ref: String) =
            ChatFragment.Builder().withDialog(dialog).withEntryPoint(ref).startNow(context)

    /**
     * Opens the chat with peerId and passes msgId as the message to highlight.
     */
    override fun openMessage(context: Context, peerId: Int, msgId: Int, ref: String?) =
            ChatFragment.Builder().withPeerId(peerId).withHighlight(msgId).withEntryPoint(ref).startNow(context)

    /**
     * Starts the pinned-message view for the peer.
     */
    override fun openDialog(context: Context, peerId: Int) =
            PinnedMsgViewFragment.PinnedMsgViewFragmentBuilder().setPeerId(peerId).startNow(context)

    /**
     * Starts chat settings with id as the dialog id.
     */
    override fun openProfile(context: Context, id: Int) =
            ChatSettingsFragment.ChatSettingsBuilder().setDialogId(id).startNow(context)
    /**
     * Starts the attachment history screen for the chat id.
     */
    override fun openChatMembers(context: Context, id: Int) =
            ChatAttachmentHistoryFragment.Builder(id).startNow(context)

    /**
     * Starts the invite-link screen for the peer.
     */
    override fun openChatSettings(context: Context, id: Int) =
            ChatMakeLinkFragment.Builder().setPeerId(id).startNow(context)
}
