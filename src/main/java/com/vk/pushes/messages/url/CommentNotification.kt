/*
 * Builds a URL push notification for a comment and adds reply and like actions to it. The public
 * constructor parses the raw push map into a CommentPayload, whose owner, item and reply ids and
 * type become extras on each action intent. The phone shows reply only on Android N and later. The
 * wearable extender always gets both actions, plus the bitmap as its background when there is one.
 */
package com.vk.pushes.messages.url

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.RemoteInput
import com.vk.pushes.messages.base.BaseMessage
import sova.x.R

class CommentNotification private constructor(context: Context, private val payload: CommentPayload, bitmap: Bitmap?) :
        UrlPush(context, payload, bitmap) {

    constructor(context: Context, map: Map<String, String?>, bitmap: Bitmap?) :
            this(context, CommentPayload(map), bitmap)

    override fun extendWearable(extender: NotificationCompat.WearableExtender) {
        bitmap?.let {
            extender.setBackground(it)
        }
        // The wearable gets reply and like at every API level, unlike the phone list from
        // buildActions.
        extender.addActions(listOf(buildReplyAction(), buildLikeAction()))
    }

    /**
     * For example, on API 23 the list holds only the like action, and on API 24 (N) or later it
     * holds reply followed by like.
     */
    override fun buildActions() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            listOf(buildReplyAction(), buildLikeAction())
        } else {
            listOf(buildLikeAction())
        }

    private fun buildReplyAction(): NotificationCompat.Action {
        // The typed reply text is stored under the key "message" in the RemoteInput results.
        val remoteInput = RemoteInput.Builder("message").setLabel(context.getString(R.string.reply_to)).build()
        val replyIntent = createIntent("comment_send")
                .also {
                    it.putExtra("owner_id", payload.ownerId)
                    it.putExtra("item_id", payload.itemId)
                    it.putExtra("reply_id", payload.replyId)
                    it.putExtra("type", payload.type)
                    it.putExtra("url", payload.url)
                }

        // These hints keep the reply inline on a wearable without launching an activity.
        val replyAction = NotificationCompat.Action.WearableExtender().setHintLaunchesActivity(false).setHintDisplayActionInline(true)
        return NotificationCompat.Action.Builder(R.drawable.ic_reply_24, context.getString(R.string.reply_to), createPendingIntent(replyIntent))
                .addRemoteInput(remoteInput)
                .extend(replyAction)
                .build()
    }

    private fun buildLikeAction(): NotificationCompat.Action {
        val likeIntent = createIntent("like")
                .also {
                    it.putExtra("owner_id", payload.ownerId)
                    // Unlike the reply intent, item_id here carries replyId, not itemId, so the
                    // like is sent with the reply's id.
                    it.putExtra("item_id", payload.replyId)
                    it.putExtra("type", payload.type)
                }

        val likeAction = NotificationCompat.Action.WearableExtender().setHintLaunchesActivity(false)
        return NotificationCompat.Action.Builder(R.drawable.ic_like_24, context.getString(R.string.like), createPendingIntent(likeIntent))
                .extend(likeAction)
                .build()
    }

    /**
     * Reads the ids and type from the JSON that BaseMessageData.parseJson takes from the same map
     * the URL params use.
     */
    class CommentPayload(map: Map<String, String?>) : UrlPush.UrlPushParams(map) {
        val ownerId: Int?
        val itemId: Int?
        val replyId: Int?
        val type: String

        init {
            val data = BaseMessage.BaseMessageData.parseJson(map)
            ownerId = data.optInt("owner_id")
            itemId = data.optInt("item_id")
            replyId = data.optInt("reply_id")
            type = data.optString("type")
        }
    }

    companion object
}
