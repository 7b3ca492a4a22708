/*
 * Requests one page of notifications and merges the reply into one response holding counters,
 * server time, the last-viewed mark, the next cursor and a combined item list. The constructor
 * chooses paging by time or by cursor and can mark notifications as viewed. The parser puts a
 * friend requests item first when one is present, then each parsed notification in order. All
 * notifications are parsed against shared related data, which is cleared afterwards.
 */
package com.vk.api.notifications

import com.vk.dto.notifications.FriendRequestsItem
import com.vk.dto.notifications.NotificationItem
import com.vk.dto.notifications.NotificationsGetResponse
import com.vk.dto.notifications.NotificationsGetResponse.NotificationsResponseItem
import com.vk.dto.notifications.NotificationsRelatedData
import org.json.JSONObject
import sova.x.UserProfile
import sova.api.ApiRequest2

class GetNotifications(
    startFrom: String?,
    count: Int,
    markAsViewedBeforeTime: Int,
    markAsViewedAfter: Boolean,
    startTime: Int?
) : ApiRequest2<NotificationsGetResponse>("execute.getNotifications") {

    init {
        param("func_v", "2")
        // start_time takes precedence: when it is set, startFrom is not sent at all; a null
        // startFrom is still passed to param.
        if (startTime != null) {
            param("start_time", startTime)
        } else {
            param("start_from", startFrom)
        }
        // Zero or a negative value sends no mark-before time.
        if (markAsViewedBeforeTime > 0) {
            param("mark_as_viewed_before_time", markAsViewedBeforeTime)
        }
        param("mark_as_viewed_after", if (markAsViewedAfter) 1 else 0)
        param("count", count)
        param("photo_sizes", 1)
        param("fields", "name,screen_name,photo_50,photo_100,photo_200,sex,verified,can_write_private_message")
    }

    override fun parseResponse(json: JSONObject?): NotificationsGetResponse {
        // Throws on null data or a missing response object; absent counters default to 0.
        val response = json!!.getJSONObject("response")
        val jCount = response.optInt("new_notifications_count")
        val friendRequestsCount = response.optInt("friend_requests")
        val time = response.optInt("server_time")
        val notifications =
            response.optJSONObject("notifications")
        val friendRequestsElement =
            response.optJSONObject("friendRequests")
        val notificationsResponseList: ArrayList<NotificationsResponseItem> = ArrayList()
        // Stays null when there is no items array, so nothing is appended.
        var realNotificationItems: ArrayList<NotificationsResponseItem>? = null
        // Both stay null without a notifications object; inside one, missing keys give 0 and an
        // empty string.
        var lastViewed: Int? = null
        var nextPage: String? = null

        if (friendRequestsElement != null) {
            // Added before any notification, so friend requests always head the list. For example,
            // friend requests plus 3 item objects give 4 entries, with friend requests at index 0.
            notificationsResponseList.add(
                NotificationsResponseItem(
                    null,
                    FriendRequestsItem(
                        friendRequestsElement.optJSONObject("profile")?.let { UserProfile(it) },
                        friendRequestsElement.optInt("count"),
                        friendRequestsElement.optInt("count_unread")
                    ),
                    null
                )
            )
        }
        if (notifications != null) {
            val relatedData = NotificationsRelatedData(notifications)
            lastViewed = notifications.optInt("last_viewed")
            nextPage = notifications.optString("next_from")
            val notificationItems = notifications.optJSONArray("items")
            if (notificationItems != null) {
                realNotificationItems = ArrayList()
                val n = notificationItems.length()
                var i = 0

                while (i < n) {
                    val notificationItemObject =
                        notificationItems
                            .optJSONObject(i)
                    // Entries that are not objects are skipped, so the list can hold fewer than n
                    // notifications.
                    if (notificationItemObject != null) {
                        realNotificationItems.add(
                            NotificationsResponseItem.fromNotification(
                                NotificationItem.parse(
                                    notificationItemObject,
                                    relatedData
                                )
                            )
                        )
                    }
                    i++
                }
            }
            if (realNotificationItems != null) {
                notificationsResponseList.addAll(realNotificationItems)
            }
            // Cleared only after every item has been parsed with it.
            relatedData.clear()
        }

        return NotificationsGetResponse(
            jCount,
            friendRequestsCount,
            time,
            lastViewed,
            notificationsResponseList,
            nextPage
        )
    }
}
