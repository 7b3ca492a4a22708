/*
 * Feeds a grouped RecyclerView list of response items that may hold a notification, a
 * friend-requests block or only a flag, and picks a view type and holder for each. Two header
 * delegates, registered in init, decide from neighbouring items where a section header goes: one
 * by notifications dated above startId, one by those at or below it. The adapter also implements
 * NotificationClickListener, so notification holders created here can remove or replace their
 * entry through filters that compare items with isSameItem.
 */
package com.vk.notifications

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.vk.common.animation.AbstractGroupedAdapter
import com.vk.common.widget.HeaderHolder
import com.vk.common.view.SpacerView
import com.vk.dto.notifications.NotificationItem
import com.vk.dto.notifications.NotificationsGetResponse.NotificationsResponseItem
import com.vk.lists.DefaultEmptyView
import com.vk.lists.DelegatingAdapter
import com.vk.lists.ListUtils
import sova.x.R

class NotificationsAdapter2(private val activity: Activity) : AbstractGroupedAdapter<NotificationsResponseItem>(), NotificationClickListener {
    var selectedItemId: Int? = null
    /**
     * Header delegate for notifications dated above startId; its text shows endId as a count.
     */
    private val newSection = NewNotificationsHeader()
    /**
     * Header delegate for the viewed section, notifications dated at or below startId.
     */
    private val viewedSection = ViewedNotificationsHeader()

    init {
        addDelegate(newSection)
        addDelegate(viewedSection)
    }

    /**
     * Both headers get the same bounds, so the two sections split at one point; refresh() then
     * re-evaluates the list. A null startId turns both headers off, since every match check begins
     * with startId != null.
     */
    fun setSectionIds(startId: Int?, endId: Int?) {
        newSection.startId = startId
        viewedSection.startId = startId
        newSection.endId = endId
        viewedSection.endId = endId
        refresh()
    }

    override fun onItemsUpdated() {
        // если в списке только заявки в друзья, добавляем заглушку пустого списка
        if (size == 1 && getItem(0).isFriendRequestOnly) {
            // The placeholder has both content fields null and the third argument true; itemType
            // maps a flag-only item to EMPTY_VIEW_TYPE, which createItemHolder turns into the
            // empty-list view.
            addItem(NotificationsResponseItem(null, null, true))
        }
    }

    /**
     * Groups are split by section headers, the same view type both header delegates report.
     */
    override fun getGroupType(): Int {
        return SECTION_HEADER_VIEW_TYPE
    }

    override fun isGroupedWithNext(position: Int): Boolean {
        // блок заявок в друзья всегда группируется со следующим элементом
        val value = super.isGroupedWithNext(position)
        // Equivalent to value || the type check: a true base answer is kept, and a false one is
        // overridden only for the friend-requests row.
        return (!value && getItemViewType(position) == FRIEND_REQUESTS_VIEW_TYPE) || value
    }


    override fun updateNotification(item: NotificationItem) {
        // Passes removeItemWhere a filter matching entries whose notification isSameItem as the
        // given one; entries without a notification never match.
        removeItemWhere(NotificationMatchFilter(item))
    }

    override fun addNotification(item: NotificationItem) {
        // Wraps the notification with fromNotification and hands it to replaceItemWhere together
        // with a filter matching the same notification.
        replaceItemWhere(NotificationInsertFilter(item), NotificationsResponseItem.fromNotification(item))
    }

    override fun createItemHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Passing this lets the holder call back through NotificationClickListener.
            NOTIFICATION_VIEW_TYPE -> NotificationViewHolder(this, parent.context)
            // The cast requires the parent to be a RecyclerView; any other ViewGroup throws
            // ClassCastException.
            FRIEND_REQUESTS_VIEW_TYPE -> FriendRequestViewHolder(parent as RecyclerView)
            EMPTY_VIEW_TYPE -> DefaultEmptyView.createViewHolder(parent.context, R.drawable.placeholder_notifications_160, R.string.not_empty_desc)
            else -> SpacerView.Factory.createViewHolder(parent.context)
        }
    }

    override fun bindItem(holder: RecyclerView.ViewHolder, position: Int) {
        // The !! calls rely on itemType having matched the holder to the item's content; spacer
        // and empty holders need no binding and fall through.
        when (holder) {
            is NotificationViewHolder -> holder.bind(getItem(position).notificationItem!!)
            is FriendRequestViewHolder -> holder.bind(getItem(position).friendRequestsItem!!)
        }
    }

    override fun itemType(position: Int): Int {
        val item = getItem(position)
        // Checks run in order, so the first true flag wins; an item matching none becomes
        // UNKNOWN_VIEW_TYPE and gets a spacer.
        return when {
            item.isNotificationOnly -> NOTIFICATION_VIEW_TYPE
            item.isFriendRequestOnly -> FRIEND_REQUESTS_VIEW_TYPE
            item.isFlagOnly -> EMPTY_VIEW_TYPE
            else -> UNKNOWN_VIEW_TYPE
        }
    }

    /**
     * Shared base for both header delegates: each reports SECTION_HEADER_VIEW_TYPE, never matches
     * after the last item and builds a HeaderHolder, with subclasses binding their own text.
     */
    private abstract class SectionHeaderBase() : DelegatingAdapter.AdapterDelegate<NotificationsResponseItem> {
        override fun getViewType(): Int {
            return SECTION_HEADER_VIEW_TYPE
        }

        override fun matchesLast(data: NotificationsResponseItem?): Boolean {
            return false
        }

        /**
         * Date bound between new and viewed notifications; null disables the header.
         */
        var startId: Int? = null
        /**
         * Only read by NewNotificationsHeader, as the count in its text.
         */
        var endId: Int? = null
        /**
         * Every caller checks startId != null first, so the MAX_VALUE fallback is never reached by
         * the shown checks.
         */
        protected fun getStartIdOrMax() = startId ?: Integer.MAX_VALUE

        override fun createViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            return HeaderHolder(parent, R.plurals.not_n_new_notifications);
        }

    }

    private class NewNotificationsHeader : SectionHeaderBase() {
        /**
         * Matches between a friend-requests row and a following notification newer than startId:
         * with startId 1000, a next date of 1200 gives true and 1000 gives false.
         */
        override fun matchesAt(currItem: NotificationsResponseItem?, nextItem: NotificationsResponseItem?, currPosition: Int, nextPosition: Int): Boolean {
            return startId != null && ((currItem?.isFriendRequestOnly ?: false) && nextItem?.notificationItem != null && nextItem.notificationItem!!.date > getStartIdOrMax())
        }

        override fun matchesFirst(data: NotificationsResponseItem?): Boolean {
            // True when the first item is a notification dated after startId.
            return startId != null && (data?.notificationItem != null && data.notificationItem!!.date > getStartIdOrMax())
        }

        override fun bindViewHolder(holder: RecyclerView.ViewHolder?) {
            (holder as HeaderHolder).bindQuantity(endId ?: 0)
        }
    }

    private class ViewedNotificationsHeader : SectionHeaderBase() {
        /**
         * Matches after a friend-requests row followed by an old notification, and at the boundary
         * where a new notification is followed by an old one: with startId 1000, dates 1200 then
         * 1000 match, 1200 then 1100 do not.
         */
        override fun matchesAt(currItem: NotificationsResponseItem?, nextItem: NotificationsResponseItem?, currPosition: Int, nextPosition: Int): Boolean {
            if (startId != null){
                //для френдреквестов
                if ((currItem?.isFriendRequestOnly ?: false) && nextItem?.notificationItem != null && nextItem.notificationItem!!.date <= getStartIdOrMax()){
                    return true
                }
                //для окружения вьюед  нотификацией
                if (currItem?.notificationItem != null && currItem.notificationItem!!.date > getStartIdOrMax()) {
                    return nextItem?.notificationItem != null && nextItem.notificationItem!!.date <= getStartIdOrMax()
                }
            }
            return false
        }

        override fun matchesFirst(data: NotificationsResponseItem?): Boolean {
            // True when the first item is a notification dated at or below startId.
            return startId != null && data?.notificationItem != null && data.notificationItem!!.date <= getStartIdOrMax()
        }

        override fun bindViewHolder(holder: RecyclerView.ViewHolder?) {
            (holder as HeaderHolder).bindTextRes(R.string.not_viewed)

        }
    }

    /**
     * Null entries and entries without a notification never match.
     */
    private class NotificationMatchFilter(private val notification: NotificationItem) : ListUtils.Predicate2<NotificationsResponseItem> {
        override fun test(item: NotificationsResponseItem?): Boolean {
            return item?.notificationItem?.isSameItem(notification) ?: false
        }
    }

    /**
     * Same isSameItem test, used by addNotification to find the entry to replace.
     */
    private class NotificationInsertFilter(val notification: NotificationItem) : ListUtils.Predicate2<NotificationsResponseItem> {
        override fun test(item: NotificationsResponseItem?): Boolean {
            return item?.notificationItem?.isSameItem(notification) ?: false
        }
    }

    /**
     * Stateless shared filter matching entries that carry a friend-requests block.
     */
    object FriendRequestsFilter : ListUtils.Predicate2<NotificationsResponseItem> {
        override fun test(item: NotificationsResponseItem?): Boolean {
            return item?.friendRequestsItem != null
        }

    }

    companion object {
        /**
         * Negative values keep the empty and unknown types apart from the content and header types
         * 0 to 2.
         */
        private const val UNKNOWN_VIEW_TYPE = -1
        private const val NOTIFICATION_VIEW_TYPE = 0
        private const val FRIEND_REQUESTS_VIEW_TYPE = 1
        /**
         * разделитель, не путать с SpacerView
         */
        private const val SECTION_HEADER_VIEW_TYPE = 2

        private const val EMPTY_VIEW_TYPE = -2
    }
}
