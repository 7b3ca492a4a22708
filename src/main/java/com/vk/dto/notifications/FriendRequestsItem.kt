package com.vk.dto.notifications

import com.vk.core.serialize.Serializer
import sova.x.UserProfile

/**
 * The friend-requests row at the top of the notifications: the first requester, how many requests
 * there are and how many of them are unread.
 */
class FriendRequestsItem(
        val user: UserProfile?,
        val count: Int,
        val unreadCount: Int
) : Serializer.StreamParcelableAdapter() {

    val isSeen: Boolean
        get() = unreadCount <= 0

    override fun serializeTo(s: Serializer) {
        s.writeStreamParcelable(user)
        s.writeInt(count)
        s.writeInt(unreadCount)
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<FriendRequestsItem> = object : Serializer.CreatorAdapter<FriendRequestsItem>() {
            override fun createFromSerializer(s: Serializer) = FriendRequestsItem(
                    s.readStreamParcelable<UserProfile>(FriendRequestsItem::class.java.classLoader), s.readInt(), s.readInt())

            override fun newArray(size: Int): Array<FriendRequestsItem?> = arrayOfNulls(size)
        }
    }
}
