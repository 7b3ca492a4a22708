/*
 * Turns a push's string data map into a notification object chosen by its "type" field. An
 * optional image is resolved first: the "image" JSON array gives the URL that findUrl picks for
 * the 56dp size. That URL is loaded as a circle bitmap for registered image types and as a plain
 * bitmap otherwise. Message pushes are gated by the user's notification setting, stored through
 * PushMessageStore and shown with the dialog's full sorted list. Other types map to their own push
 * classes, with a "url" field as the fallback; a missing type, or an unknown one without a url,
 * gives null.
 */
package com.vk.pushes.dispatch

import android.content.Context
import android.text.TextUtils
import com.vk.dto.common.NotificationImage
import com.vk.dto.money.MoneyTransfer
import com.vk.extensions.blockingGetOrNull
import com.vk.imageloader.ImageSize
import com.vk.imageloader.VKImageLoader
import com.vk.pushes.messages.DeviceValidationNotification
import com.vk.pushes.messages.MessageNotification2
import com.vk.pushes.messages.ValidateActionNotification
import com.vk.pushes.messages.base.BaseMessageUtils
import com.vk.pushes.messages.base.BaseMessage
import com.vk.pushes.messages.url.ChatMessageNotification
import com.vk.pushes.messages.url.CommentNotification
import com.vk.pushes.messages.url.FriendAcceptNotification
import com.vk.pushes.messages.url.FriendRequestPush
import com.vk.pushes.messages.url.GiftNotification
import com.vk.pushes.messages.url.LikePush
import com.vk.pushes.messages.url.MentionPush
import com.vk.pushes.messages.url.MessageNotification
import com.vk.pushes.messages.url.MessageNotification.MessageNotificationContainer
import com.vk.pushes.messages.url.MoneyRequestPush
import com.vk.pushes.messages.url.MoneyTransferPush
import com.vk.pushes.messages.url.TagPhotoPush
import com.vk.pushes.messages.url.UrlPush
import org.json.JSONArray
import org.json.JSONException
import sova.x.api.money.GetTransfer
import sova.app.utils.L
import sova.x.NotificationUtils

object PushNotificationFactory {

    @Throws(JSONException::class)
    fun createPushMessage(context: Context, data: Map<String, String>): BaseMessageUtils? {
        val type = data["type"] ?: return null
        var result: BaseMessageUtils? = null
        // The image is fetched only when the key is present; an "image" value that is not a JSON
        // array throws JSONException out of this method.
        val image = if (data["image"] != null) {
            getImageUrl(data)?.let { imageUrl ->
                val imageType = data["image_type"]
                val observable = if (PushTypeRegistry.imageTypes.contains(imageType)) {
                    VKImageLoader.getCircleBitmap(imageUrl)
                } else {
                    VKImageLoader.getBitmap(imageUrl)
                }
                observable.blockingGetOrNull()
            }
        } else null
        if (PushTypeRegistry.messageTypes.contains(type)) {
            if (!PushTypeRegistry.messageTypes.contains(type)) {
                L.e("Unexpected push type")
            } else if (NotificationUtils.isEnabled(context, if ("msg" == type) NotificationUtils.Type.PrivateMessages else NotificationUtils.Type.ChatMessages)) {
                val container = MessageNotificationContainer(data)
                // The push's message joins the dialog's stored ones, whose lines the notification shows.
                PushMessageStore.addMessage(container, getImageUrl(data) ?: "")
                val list = PushMessageStore.getSortedMessages(container.peerId)
                // An empty list leaves result null. A "msg" push builds into result, which is
                // returned at the end, while chats return at once.
                if (list.isNotEmpty()) {
                    if ("msg" == type) {
                        result = MessageNotification(context, container, image, list)
                    } else {
                        return ChatMessageNotification(context, container, image, list)
                    }
                }
            }
        } else if ("friend_found" == type) {
            return FriendAcceptNotification(context, data, image)
        } else if ("friend" == type) {
            return FriendRequestPush(context, data, image)
        } else if (PushTypeRegistry.mentionTypes.contains(type)) {
            return MentionPush(context, data, image)
        } else if ("comment" == type) {
            return CommentNotification(context, data, image)
        } else if ("post" == type) {
            return LikePush(context, data, image)
        } else if ("tag_photo" == type) {
            return TagPhotoPush(context, data, image)
        } else if ("birthday" == type) {
            return GiftNotification(context, data, image)
        } else if ("money_send" == type) {
            val json = BaseMessage.BaseMessageData.parseJson(data)
            // The transfer is fetched and waited on; if that yields null, its id and accept URL
            // are passed on as null.
            val transaction = GetTransfer(json.optInt("tx_id"), json.optInt("from_id"), json.optInt("to_id")).toObservable().blockingGetOrNull()
            return MoneyTransferPush(context, MoneyTransferPush.MoneyTransferParams(data, transaction?.id, transaction?.acceptUrl), image)
        } else if ("money_request" == type) {
            return MoneyRequestPush(context, data, image)
        } else if ("validate_action" == type) {
            return ValidateActionNotification(context, data, image)
        } else if ("validate_device" == type) {
            return DeviceValidationNotification(context, data, image)
        } else if ("show_message" == type) {
            return MessageNotification2(context, data, image)
        } else if (!TextUtils.isEmpty(data["url"])) {
            return UrlPush(context, data, image)
        }
        return result
    }

    /**
     * Parses "image" as a JSON array and passes the 56dp size to findUrl; returns null when the
     * key is missing.
     */
    @Throws(JSONException::class)
    fun getImageUrl(data: Map<String, String>): String? = data["image"]?.let {
        NotificationImage.fromJson(JSONArray(it)).findUrl(ImageSize.SIZE_56DP.size)
    }
}
