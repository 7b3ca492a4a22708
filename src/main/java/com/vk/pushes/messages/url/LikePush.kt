/*
 * Adds a single like button to a URL notification; the button's intent carries the owner id, item
 * id and type of the liked item, all read from the push's JSON payload by the nested params class.
 */
package com.vk.pushes.messages.url

import android.content.Context
import android.graphics.Bitmap
import android.support.v4.app.NotificationCompat
import java.io.Serializable
import sova.x.R

class LikePush private constructor(context: Context, private val likeParams: LikeParams, bitmap: Bitmap?) : UrlPush(context, likeParams, bitmap) {
    constructor(context: Context, map: Map<String, String>, bitmap: Bitmap?) : this(context, LikeParams(map), bitmap)

    protected override fun buildActions(): Collection<NotificationCompat.Action> {
        val intent = createIntent("like")
        // Casting to Serializable? selects that putExtra overload for the nullable ids.
        intent.putExtra("owner_id", likeParams.ownerId as Serializable?)
        intent.putExtra("item_id", likeParams.itemId as Serializable?)
        intent.putExtra("type", likeParams.type)
        return listOf(NotificationCompat.Action.Builder(R.drawable.ic_like_24, context.getString(R.string.like),
                createPendingIntent(intent)).build())
    }

    class LikeParams(map: Map<String, String>) : UrlPushParams(map) {
        val ownerId: Int?
        val itemId: Int?
        val type: String?

        init {
            // The payload is parsed once and all three fields are read from the same result.
            val json = parseJson(map)
            ownerId = json.optInt("owner_id")
            itemId = json.optInt("item_id")
            type = json.optString("type")
        }
    }

    companion object
}
