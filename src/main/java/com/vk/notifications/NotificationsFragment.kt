package com.vk.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.api.notifications.GetNotifications
import com.vk.common.fragment.BaseFragment
import com.vk.dto.notifications.NotificationsGetResponse
import com.vk.lists.AbstractPaginatedView
import com.vk.lists.Paginator
import com.vk.lists.RecyclerPaginatedView
import com.vk.rxbinding.EventBus
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The notifications feed, page by page (each page names the next one), newest first, under the
 * friend requests block (it opens the requests) and the new / viewed headers. Opening it marks
 * the notifications as viewed; postInvalidateEvent() makes an open feed load again.
 */
class NotificationsFragment : BaseFragment(), Paginator.PaginationCallbacks<NotificationsGetResponse> {

    private val adapter by lazy { NotificationsAdapter2(activity) }
    private var paginator: Paginator? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = RecyclerPaginatedView(inflater.context)
        list.setLayoutType(AbstractPaginatedView.LayoutType.LINEAR).build()
        list.setAdapter(adapter)
        return list
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        paginator = Paginator.builder(this).setPageSize(PAGE_SIZE).buildAndBind(view as RecyclerPaginatedView)
        EventBus.instance.observe()
                .filter { it === InvalidateEvent }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { paginator?.reload() }
                .disposeOnDestroy()
    }

    override fun onDestroyView() {
        paginator?.destroy()
        paginator = null
        super.onDestroyView()
    }

    override fun loadFirstPage(paginator: Paginator, isReload: Boolean): Observable<NotificationsGetResponse> =
            GetNotifications(null, paginator.pageSize, 0, true, null).toObservable()

    override fun loadNext(nextFrom: String?, paginator: Paginator): Observable<NotificationsGetResponse> =
            GetNotifications(nextFrom, paginator.pageSize, 0, true, null).toObservable()

    override fun onNewData(observable: Observable<NotificationsGetResponse>, isReload: Boolean, paginator: Paginator) {
        observable.subscribe({ response ->
            if (isReload) {
                adapter.setItems(response.items)
                // The header of the new ones counts them; the viewed ones are those up to last_viewed.
                adapter.setSectionIds(response.lastViewed, response.count)
            } else {
                adapter.addItems(response.items.filter { it.notificationItem != null })
            }
            // The last page names no next one.
            paginator.setNextFrom(response.nextFrom)
            paginator.setHasMore(!response.nextFrom.isNullOrEmpty())
        }, { /* the paginator shows the error */ }).disposeOnDestroy()
    }

    private object InvalidateEvent

    /** The notification of a money transfer changed: its transfer id and new state (declinedCode: cancelled). */
    class PaymentNotificationEvent(val transferId: Int, val code: Int, val flags: Byte) {
        companion object {
            @JvmStatic
            val declinedCode = 2
        }
    }

    companion object {
        private const val PAGE_SIZE = 30

        /**
         * Something the feed shows changed elsewhere (a friend request was answered, the badge
         * cleared): an open feed loads again.
         */
        @JvmStatic
        fun postInvalidateEvent() {
            EventBus.instance.post(InvalidateEvent)
        }
    }
}
