/*
 * Builds a URL push that offers a single gift action, labelled with the birthdays action string.
 * GiftPayload reads user_id from the push data, and buildActions passes it on a gift_send intent
 * through a pending intent.
 */
package com.vk.pushes.messages.url

import android.content.Context
import android.graphics.Bitmap
import android.support.v4.app.NotificationCompat
import com.vk.pushes.messages.base.BaseMessage
import sova.x.R

class GiftNotification private constructor(context: Context, private val payload: GiftPayload, bitmap: Bitmap?) :
        UrlPush(context, payload, bitmap) {

    constructor(context: Context, map: Map<String, String?>, bitmap: Bitmap?) :
            this(context, GiftPayload(map), bitmap)

    override fun buildActions(): Collection<NotificationCompat.Action> {
        val giftIntent = createIntent("gift_send")
                .also { it.putExtra("user_id", payload.userId) }

        return listOf(NotificationCompat.Action.Builder(R.drawable.ic_gift_24, context.getString(R.string.birthdays_action), createPendingIntent(giftIntent))
                .build())
    }

    class GiftPayload(map: Map<String, String?>) : UrlPush.UrlPushParams(map) {
        /**
         * The id is parsed from the same map given to UrlPushParams, so the gift intent carries
         * this push's user.
         */
        val userId: Int? = BaseMessage.BaseMessageData.parseJson(map).optInt("user_id")
    }

    companion object
}
