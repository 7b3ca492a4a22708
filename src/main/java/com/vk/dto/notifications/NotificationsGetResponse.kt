/*
 * Carries one page of the notifications feed and moves it through the project's Serializer stream.
 * serializeTo writes the four counters, the item list and the paging cursor, and CREATOR reads
 * them back in that same order. Each list element is a NotificationsResponseItem that wraps a
 * notification, a friend-requests block or a flag, any of which may be null, and serializes its
 * own three fields the same way. The three isXxxOnly checks tell callers which single payload an
 * item holds.
 */
package com.vk.dto.notifications

import com.vk.core.serialize.Serializer

class NotificationsGetResponse(
    val count: Int?,
    val unread: Int?,
    val serverTime: Int?,
    val lastViewed: Int?,
    val items: ArrayList<NotificationsGetResponse.NotificationsResponseItem>,
    val nextFrom: String?
) : Serializer.StreamParcelableAdapter() {

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<NotificationsGetResponse> = object : Serializer.CreatorAdapter<NotificationsGetResponse>() {
            override
            // Reads must mirror serializeTo: count, unread, serverTime, lastViewed, items, then nextFrom. If
            // the item list reads back as null, the !! throws.
            fun createFromSerializer(s: Serializer) = NotificationsGetResponse(
                    count = s.readSerializable(),
                    unread = s.readSerializable(),
                    serverTime = s.readSerializable(),
                    lastViewed = s.readSerializable(),
                    items = s.readArrayList(NotificationsResponseItem.CREATOR)!!,
                    nextFrom = s.readSerializable()
            )

            override
            fun newArray(size: Int) = arrayOfNulls<NotificationsGetResponse?>(size)

        }
    }

    override
    /**
     * Adding, removing or reordering a write here means changing createFromSerializer in the same
     * way, or every later field reads back shifted.
     */
    fun serializeTo(s: Serializer) {
        s.writeSerializable(count)
        s.writeSerializable(unread)
        s.writeSerializable(serverTime)
        s.writeSerializable(lastViewed)
        s.writeList(items)
        s.writeSerializable(nextFrom)
    }

    override
    fun toString(): String {
        // count, unread and nextFrom are left out of this text.
        return "NotificationsGetResponse(serverTime=$serverTime, lastViewed=$lastViewed, items=$items)"
    }

    /**
     * A feed entry that carries a notification, a friend-requests block or a flag.
     */
    class NotificationsResponseItem
    constructor(
            val notificationItem: NotificationItem?,
            val friendRequestsItem: FriendRequestsItem?,
            val flag: Boolean?
    ) : Serializer.StreamParcelableAdapter() {

        companion object {
            @JvmField
            val CREATOR: Serializer.Creator<NotificationsResponseItem> = object : Serializer.CreatorAdapter<NotificationsResponseItem>() {
                override
                fun createFromSerializer(s: Serializer) = NotificationsResponseItem(
                        notificationItem = s.readStreamParcelable(NotificationItem::class.java.classLoader),
                        friendRequestsItem = s.readStreamParcelable(FriendRequestsItem::class.java.classLoader),
                        flag = s.readSerializable()
                )

                override
                fun newArray(size: Int) = arrayOfNulls<NotificationsResponseItem?>(size)
            }

            /**
             * The item built here has only notificationItem set, so isNotificationOnly is true for
             * it.
             */
            fun fromNotification(notificationItem: NotificationItem) = NotificationsResponseItem(
                notificationItem = notificationItem,
                friendRequestsItem = null,
                flag = null
            )
        }

        // Each of the three checks needs exactly one field set; an item with both a notification
        // and a flag, or with nothing set, matches none of them.
        val isNotificationOnly: Boolean
            get() {
                return notificationItem != null && friendRequestsItem == null && flag == null
            }

        val isFriendRequestOnly: Boolean
            get() {
                return notificationItem == null && friendRequestsItem != null && flag == null
            }

        val isFlagOnly: Boolean
            get() {
                return notificationItem == null && friendRequestsItem == null && flag != null
            }

        override
        // createFromSerializer reads these three back in this order, giving each
        // readStreamParcelable its own class's loader.
        fun serializeTo(s: Serializer) {
            s.writeStreamParcelable(notificationItem)
            s.writeStreamParcelable(friendRequestsItem)
            s.writeSerializable(flag)
        }

        override
        // Two items are equal when all three fields are equal, with null equal only to null.
        fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as NotificationsResponseItem

            if (notificationItem != other.notificationItem) return false
            if (friendRequestsItem != other.friendRequestsItem) return false
            return flag == other.flag
        }

        override
        fun hashCode(): Int {
            // hashCode uses the same three fields as equals, counting null as 0, so equal items
            // hash the same.
            var result = notificationItem?.hashCode() ?: 0
            result = 31 * result + (friendRequestsItem?.hashCode() ?: 0)
            result = 31 * result + (flag?.hashCode() ?: 0)
            return result
        }

        override
        fun toString(): String {
            // flag is not included in this text.
            return "NotificationsResponseItem(notificationItem=$notificationItem, friendRequestsItem=$friendRequestsItem)"
        }
    }

}
