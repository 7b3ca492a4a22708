package com.vk.pushes

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.RemoteInput
import com.vk.api.comments.CommentRequest
import com.vk.api.likes.AddLike
import com.vk.pushes.dispatch.NotificationUtils2
import sova.api.ApiRequest2
import sova.app.utils.L
import sova.app.utils.LinkOpener
import sova.x.LinkRedirActivity
import sova.x.UserProfile
import sova.x.api.friends.FriendsAdd
import sova.x.api.friends.FriendsDelete
import sova.x.fragments.WebViewFragment
import sova.x.fragments.gifts.GiftsCatalogFragment

/**
 * Where a push notification leads: a tap or one of its buttons opens this screen with the push's
 * action ("open_url", "like", "friend_accept", ...). It takes the notification away, reports the
 * opening in the push's stat, does the action and closes; it shows nothing of its own but the
 * message of a "show_message" push.
 */
class PushOpenActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        intent.getStringExtra(EXTRA_TAG)?.let { NotificationUtils2.cancelNotification(this, it) }
        if (intent.getStringExtra(EXTRA_STAT) != null) {
            NotificationDeleteReceiver.ClearStatSender.sendStat("open", intent.getStringExtra(EXTRA_TYPE), intent.getStringExtra(EXTRA_STAT))
        }
        val url = intent.getStringExtra("url")
        when (intent.getStringExtra(EXTRA_ACTION)) {
            "open_url" -> openUrl(url, intent.getBooleanExtra("force_browser", false))
            "validate_device" -> openWeb(url)
            "accept_money" -> openWeb(intent.getStringExtra("accept_url"))
            "open_notification" -> {
                // The message of the push, with its button leading to the push's url.
                val builder = AlertDialog.Builder(this)
                        .setTitle(intent.getStringExtra("title"))
                        .setMessage(intent.getStringExtra("text"))
                        .setOnDismissListener { finish() }
                if (!url.isNullOrEmpty()) {
                    builder.setPositiveButton(intent.getStringExtra("button")) { _, _ -> openUrl(url, false) }
                }
                builder.show()
                return
            }
            "friend_accept" -> send(FriendsAdd(intent.getIntExtra("user_id", 0), null))
            "friend_decline" -> send(FriendsDelete(intent.getIntExtra("user_id", 0)))
            "like" -> send(AddLike(intent.getStringExtra("type") ?: "", intent.getIntExtra("owner_id", 0), intent.getIntExtra("item_id", 0)))
            "comment_send" -> {
                val message = RemoteInput.getResultsFromIntent(intent)?.getCharSequence("message")?.toString()
                if (!message.isNullOrEmpty()) {
                    CommentRequest.FACTORY.create(intent.getStringExtra("type"), intent.getIntExtra("owner_id", 0),
                            intent.getIntExtra("item_id", 0), message, intent.getIntExtra("reply_id", 0))?.let { send(it) }
                }
            }
            "gift_send" -> GiftsCatalogFragment.open(this, UserProfile().also { it.uid = intent.getIntExtra("user_id", 0) }, "push")
        }
        finish()
    }

    private fun openUrl(url: String?, forceBrowser: Boolean) {
        if (url.isNullOrEmpty()) return
        if (forceBrowser) {
            LinkOpener.openExternal(this, url)
        } else {
            startActivity(Intent(this, LinkRedirActivity::class.java).setData(Uri.parse(url)))
        }
    }

    /** A page of the site that needs the user signed in, in the app's web view. */
    private fun openWeb(url: String?) {
        if (!url.isNullOrEmpty()) {
            WebViewFragment.WebViewBuilder(url).useWebTitle().inApp().show(this)
        }
    }

    private fun send(request: ApiRequest2<*>) {
        request.toObservable().subscribe({}, { L.e(it) })
    }

    companion object {
        private const val EXTRA_TAG = "push_tag"
        private const val EXTRA_ACTION = "push_action"
        private const val EXTRA_TYPE = "push_type"
        private const val EXTRA_STAT = "push_stat"

        /**
         * The intent of a push's [action]; [tag] is the notification to take away, [type] and [stat]
         * the push's, for the statistics. The push's own data goes into further extras.
         */
        fun createIntent(context: Context, tag: String, action: String, type: String?, stat: String?): Intent =
                Intent(context, PushOpenActivity::class.java)
                        .putExtra(EXTRA_TAG, tag)
                        .putExtra(EXTRA_ACTION, action)
                        .putExtra(EXTRA_TYPE, type)
                        .putExtra(EXTRA_STAT, stat)
    }
}
