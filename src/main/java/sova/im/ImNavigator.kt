package sova.im

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.vk.common.links.LinkOpener2
import com.vk.common.links.LinkRouter
import com.vk.im.engine.models.attaches.Attach
import sova.app.fragments.messages.chat.ChatFragment

/**
 * Opens what the messaging screens link to (web links, attachments, documents, stories, articles,
 * chats) from the given context; web addresses go to the app that handles them.
 */
class ImNavigator(private val context: Context) {

    fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w("ImNavigator", "nothing opens $url")
        }
    }

    /** Attachments open by their web address, through the app's links (a story in the viewer); one without an address is left alone. */
    fun openAttach(attach: Attach) {
        if (attach.url.isNotEmpty()) {
            LinkRouter.openLink(context, attach.url)
        }
    }

    fun openDoc(url: String) = openUrl(url)

    fun openStory(url: String) = openUrl(url)

    fun openArticle(url: String) = openUrl(url)

    fun openChat(peerId: Int, ref: String) {
        ChatFragment.Builder().withPeerId(peerId).withEntryPoint(ref).startNow(context)
    }

    /** Calls the user of a user dialog (its id is the user's), as a call link does. */
    fun showCallOptions(dialogId: Int) {
        LinkOpener2.openUserCall(context, dialogId, "im", null)
    }
}
