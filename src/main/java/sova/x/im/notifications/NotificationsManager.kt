package sova.x.im.notifications

import com.vk.core.util.AppContextHolder
import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.commands.dialogs.DialogsLoadParams
import com.vk.im.engine.commands.dialogs.MsgHistoryExtGetCmd
import com.vk.im.engine.commands.etc.MembersInfoGetArgs
import com.vk.im.engine.commands.etc.MembersInfoGetCmd
import com.vk.im.engine.commands.messages.GetMessagesCmd
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.DialogsExt
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.utils.collection.IntArrayList
import com.vk.im.engine.utils.collection.IntCollection
import com.vk.im.ui.formatters.PeerNameFormatter
import com.vk.pushes.dispatch.MessageNotifier
import com.vk.pushes.dispatch.NotificationUtils2
import com.vk.pushes.dispatch.PushMessageStore
import com.vk.pushes.messages.url.ChatMessageNotification
import com.vk.pushes.messages.url.MessageNotification
import com.vk.pushes.messages.url.MessageNotification.MessageNotificationContainer
import sova.app.utils.L
import sova.im.ImManager
import java.util.concurrent.Executors

/**
 * The notifications of the messages the messaging engine brings, one per dialog: shown as a message push is, through
 * MessageNotification (ChatMessageNotification in a chat) with the dialog's messages kept in PushMessageStore, so that
 * it names each sender and text and a tap opens the chat; MessageNotifier takes messages away when they are read or
 * their sending failed. The work runs on a thread of its own, in the order of the calls.
 */
object NotificationsManager {
    private val worker = Executors.newSingleThreadExecutor()

    fun showNewMessages(dialogId: Int, msgIds: IntCollection) = work(dialogId, msgIds) { loaded ->
        val profiles = loaded.second.info.toProfiles()
        val names = PeerNameFormatter()
        val title = names.formatDialog(loaded.second.dialogs.getValue(dialogId), profiles)
        var container: MessageNotificationContainer? = null
        for (msg in loaded.first.filter { it.isIncoming && it.vkId > 0 }) {
            container = MessageNotificationContainer(title, msg.text, null, MessageNotification.getMessageTag(dialogId, msg.vkId),
                    dialogId >= 2_000_000_000, names.formatMember(msg.from, profiles), dialogId, msg.vkId, false, false, false)
            PushMessageStore.addMessage(container, "")
        }
        val list = PushMessageStore.getSortedMessages(dialogId)
        if (container != null && list.isNotEmpty()) {
            val context = AppContextHolder.appContext
            val notification = if (container.isChat) ChatMessageNotification(context, container, null, list)
                    else MessageNotification(context, container, null, list)
            notification.show(NotificationUtils2.getNotificationManager(context))
        }
    }

    /** A message whose sending failed. */
    fun cancelMessage(dialogId: Int, msgId: Int) = work(dialogId, IntArrayList.of(msgId)) { loaded ->
        loaded.first.forEach { MessageNotifier.removeMessageNotification(AppContextHolder.appContext, dialogId, it.vkId, false) }
    }

    /** Messages up to [tillMsgId] were read. */
    fun onMsgRead(dialogId: Int, tillMsgId: Int) = worker.execute {
        val read = PushMessageStore.getSortedMessages(dialogId).lastOrNull { (it.id ?: 0) <= tillMsgId }
        read?.let { MessageNotifier.removeMessageNotification(AppContextHolder.appContext, dialogId, it.id ?: 0, true) }
    }

    /** An edited message shows its new text. */
    fun onMsgEdited(dialogId: Int, msgId: Int) = work(dialogId, IntArrayList.of(msgId)) { loaded ->
        val profiles = loaded.second.info.toProfiles()
        for (msg in loaded.first) {
            MessageNotifier.updateMessageNotification(AppContextHolder.appContext, dialogId, msg.vkId,
                    PeerNameFormatter().formatMember(msg.from, profiles), msg.text)
        }
    }

    private fun work(dialogId: Int, msgIds: IntCollection, job: (Pair<List<MsgFromUser>, DialogsExt>) -> Unit) = worker.execute {
        try {
            job(ImManager.getEngine().submitRx(LoadCmd(dialogId, msgIds)).blockingGet())
        } catch (e: Exception) {
            L.e(e)
        }
    }

    /** The messages (local ids) from the engine's store, with the dialog and the names of the dialog's peers and the senders. */
    private class LoadCmd(private val dialogId: Int, private val msgIds: IntCollection) :
            BaseCommand<Pair<List<MsgFromUser>, DialogsExt>>() {
        override fun execute(env: EngineApi): Pair<List<MsgFromUser>, DialogsExt> {
            val msgs = env.executeBlocking(this, GetMessagesCmd(msgIds)).values.filterIsInstance<MsgFromUser>()
            val dialog = env.executeBlocking(this, MsgHistoryExtGetCmd(DialogsLoadParams(dialogId, Source.ACTUAL, true)))
            val senders = MembersInfoGetArgs.Builder().addMembers(msgs.map { it.from }).setSource(Source.ACTUAL).setAwaitNetwork(true).build()
            dialog.info.merge(env.executeBlocking(this, MembersInfoGetCmd(senders)))
            return Pair(msgs, dialog)
        }
    }
}
