/*
 * Bundles a message notification container, an image URL and a list of pushes so they can be
 * written to and read back from a Serializer stream. CREATOR rebuilds an instance by reading the
 * three fields in the order that serializeTo writes them.
 */
package com.vk.dto.pushes

import com.vk.core.serialize.Serializer
import com.vk.pushes.messages.url.MessageNotification.MessageNotificationContainer

class MessageNotificationInfo(val container: MessageNotificationContainer?,
                              val imageUrl: String?,
                              val pushes: List<PushMessage>?) : Serializer.StreamParcelableAdapter() {

    companion object {

        @JvmField
        val CREATOR: Serializer.Creator<MessageNotificationInfo> = object : Serializer.CreatorAdapter<MessageNotificationInfo>() {
            // The read order must match serializeTo(s): container, then imageUrl, then pushes.
            override fun createFromSerializer(s: Serializer): MessageNotificationInfo {
                // The container is read with this class's class loader; a cleared entry has none.
                val container = s.readStreamParcelable<MessageNotificationContainer>(MessageNotificationInfo::class.java.classLoader)
                val imageUrl = s.readString()
                // Each push is rebuilt by PushMessage.CREATOR, so PushMessage's own read and write
                // order governs this part of the stream.
                val pushes = s.readStreamParcelableList(PushMessage.CREATOR)

                return MessageNotificationInfo(container, imageUrl, pushes)
            }

            override fun newArray(size: Int): Array<MessageNotificationInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun serializeTo(s: Serializer) {
        s.writeStreamParcelable(container)
        s.writeString(imageUrl)
        // The pushes list is written last, after the container and the URL.
        s.writeStreamParcelableList(pushes)
    }
}
