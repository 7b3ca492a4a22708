/*
 * Turns a friend-request push into a URL notification with two buttons, accept and decline, each
 * firing an intent that carries the requesting user's id read from the push's JSON payload.
 */
package com.vk.pushes.messages.url

import android.content.Context
import android.graphics.Bitmap
import android.support.v4.app.NotificationCompat
import java.io.Serializable
import sova.x.R

class FriendRequestPush private constructor(context: Context, private val friendRequestParams: FriendRequestParams, bitmap: Bitmap?) : UrlPush(context, friendRequestParams, bitmap) {
    constructor(context: Context, map: Map<String, String>, bitmap: Bitmap?) : this(context, FriendRequestParams(map), bitmap)

    protected override fun buildActions(): Collection<NotificationCompat.Action> {
        var intent = createIntent("friend_accept")
        // The cast sends the nullable id to the Serializable overload of putExtra.
        intent.putExtra("user_id", friendRequestParams.userId as Serializable?)
        val action = NotificationCompat.Action.Builder(R.drawable.ic_done_24,
                context.getString(R.string.friends_add), createPendingIntent(intent)).build()
        // The first action has already wrapped its own intent, so reusing the variable does not
        // change it.
        intent = createIntent("friend_decline")
        intent.putExtra("user_id", friendRequestParams.userId as Serializable?)
        return listOf(action, NotificationCompat.Action.Builder(R.drawable.ic_cancel_24,
                context.getString(R.string.friends_decline), createPendingIntent(intent)).build())
    }

    class FriendRequestParams(map: Map<String, String>) : UrlPushParams(map) {
        val userId: Int? = parseJson(map).optInt("user_id")
    }

    companion object
}
