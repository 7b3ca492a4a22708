/*
 * Builds a URL push for an accepted friend request that offers a single add-friend action.
 * FriendPayload reads user_id from the push data. buildActions puts that id on a friend_accept
 * intent and wraps it in a pending intent.
 */
package com.vk.pushes.messages.url

import android.content.Context
import android.graphics.Bitmap
import android.support.v4.app.NotificationCompat
import com.vk.pushes.messages.base.BaseMessage
import sova.x.R

/**
 * The private constructor keeps the parsed payload so buildActions can read userId; the public one
 * builds the payload from the raw push map.
 */
class FriendAcceptNotification private constructor(context: Context, private val payload: FriendPayload, bitmap: Bitmap?) :
        UrlPush(context, payload, bitmap) {

    constructor(context: Context, map: Map<String, String?>, bitmap: Bitmap?) :
            this(context, FriendPayload(map), bitmap)

    override fun buildActions(): Collection<NotificationCompat.Action> {
        val intent = createIntent("friend_accept")
                .also { it.putExtra("user_id", payload.userId) }
        // The button label uses the profile add-friend string.
        val action = NotificationCompat.Action.Builder(R.drawable.ic_user_add_24, context.resources.getString(R.string.profile_add_friend), createPendingIntent(intent))
                .build()
        return listOf(action)
    }

    class FriendPayload(map: Map<String, String?>) : UrlPush.UrlPushParams(map) {
        /**
         * The id comes from the JSON parsed out of the same map that UrlPushParams receives.
         */
        val userId: Int? = BaseMessage.BaseMessageData.parseJson(map).optInt("user_id")
    }

    companion object
}
