/*
 * Shows the top-level notification settings list, loaded through a Paginator that calls this
 * fragment's loadFirstPage, loadNext and onNewData callbacks. Each load requests
 * GetNotificationsSettings for this device, and onNewData binds the whole result into the adapter
 * as a single page. Three event-bus subscriptions set up in onCreate keep the list current. Two
 * refresh the new-posts and ignored-sources counts, and one resets a single category row.
 * View-bound fields exist only between onCreateView and onDestroyView, so every late callback goes
 * through null-safe adapter calls.
 */
package com.vk.notifications.settings

import android.content.res.Configuration
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.api.notifications.GetIgnoredSources
import com.vk.api.notifications.GetNotificationsSettings
import com.vk.common.fragment.BaseFragment
import com.vk.core.util.AppContextHolder
import com.vk.dto.notifications.settings.NotificationSettingsCategory
import com.vk.extensions.applyWidePaddingWithDecoration
import com.vk.extensions.find
import com.vk.extensions.setBackNavigation
import com.vk.extensions.subscribeSafely
import com.vk.lists.AbstractPaginatedView
import com.vk.lists.Paginator
import com.vk.lists.RecyclerPaginatedView
import com.vk.pushes.dispatch.NotificationUtils2
import com.vk.rxbinding.EventBus
import io.reactivex.Observable
import sova.x.R
import sova.x.api.wall.GetWallSubscriptionsRequest
import sova.app.utils.DeviceIdProvider

class NotificationsSettingsFragment : BaseFragment(), Paginator.PaginationCallbacks<GetNotificationsSettings.SettingsResult> {

    private var toolbar: Toolbar? = null
    private var paginator: Paginator? = null
    private var list: RecyclerPaginatedView? = null
    /**
     * Internal so SubscriptionsLoadedConsumer and IgnoredSourcesLoadedConsumer can reach it. It is
     * null before onCreateView and after onDestroyView.
     */
    internal var adapter: NotificationsSettingsAdapter? = null
    /**
     * This is a snapshot of whether system notifications are enabled. It is taken in onCreate and
     * compared in onResume to catch a change made while the user was away.
     */
    private var notificationsEnabled: Boolean? = null

    /**
     * These marker events are posted on EventBus. Each is matched by one predicate object in
     * onCreate.
     */
    class InvalidateNewPostsEvent
    class InvalidateIgnoreSourcesEvent
    /**
     * Carries the category whose row is replaced in the adapter.
     */
    class SettingInvalidateEvent(val category: NotificationSettingsCategory)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        notificationsEnabled = NotificationUtils2.areNotificationsEnabled2(activity)

        /**
         * On each InvalidateNewPostsEvent, this requests wall subscriptions and uses only the list
         * total, through SubscriptionsLoadedConsumer. Errors are dropped. The request's disposable
         * is registered with disposeOnDestroy, like the bus subscription itself.
         */
        disposeOnDestroy(EventBus.instance.observe().filter(InvalidateNewPostsPredicate).subscribeSafely {
            val disposable = GetWallSubscriptionsRequest(0, 0).toObservable()
                    .subscribe(SubscriptionsLoadedConsumer(this), SubscriptionsNoOpConsumer)
            disposeOnDestroy(disposable)
        })

        /**
         * Works the same way for ignored sources. The list total goes to the adapter's
         * ignored-sources count.
         */
        disposeOnDestroy(EventBus.instance.observe().filter(IgnoreSourcesPredicate).subscribeSafely {
            val disposable = GetIgnoredSources(0, 0).toObservable()
                    .subscribe(IgnoredSourcesLoadedConsumer(this), IgnoredSourcesNoOpConsumer)
            disposeOnDestroy(disposable)
        })

        /**
         * Replaces the row matching the event's category with a fresh AdapterItem built from that
         * category. It is skipped while there is no adapter. The cast holds because
         * SettingInvalidatePredicate admits only SettingInvalidateEvent.
         */
        disposeOnDestroy(EventBus.instance.observe().filter(SettingInvalidatePredicate).subscribeSafely { event ->
            adapter?.let {
                val category = (event as SettingInvalidateEvent).category
                it.replaceItemWhere(NotificationsSettingsAdapter.CategoryPredicate(category), NotificationsSettingsAdapter.AdapterItem(category, null, null))
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.layout_base_fragment, container, false)

        toolbar = view.find(R.id.toolbar)
        toolbar?.setTitle(R.string.not_notifications_settings)
        toolbar?.setBackNavigation(this) { activity?.onBackPressed() }

        list = view.find(R.id.rpb_list)
        list?.setLayoutType(AbstractPaginatedView.LayoutType.LINEAR)?.build()
        // Turning off item animations makes row replacements and count updates redraw without
        // animating.
        list?.recyclerView?.setItemAnimator(null)

        // A new adapter is created each time the view is created, using the container's context.
        adapter = NotificationsSettingsAdapter(container.getContext())
        list?.setAdapter(adapter)
        list?.applyWidePaddingWithDecoration(null)

        // Binds the paginator to the list, with this fragment as the PaginationCallbacks.
        paginator = Paginator.builder(this).buildAndBind(list)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Refreshes message rows only once settings have been bound (itemCount > 0). A resume
        // before the first load skips this.
        if ((adapter?.itemCount ?: 0) > 0) {
            adapter?.refreshPrivateMessages()
            adapter?.refreshChatMessages()
        }
        val currentNotificationsEnabled = NotificationUtils2.areNotificationsEnabled2(activity)
        // If the user toggled system notifications since the last check, the whole list is
        // reloaded and the new state is stored. Example: false at onCreate and true now gives one
        // reload, and a later resume with true again does nothing.
        if (notificationsEnabled != currentNotificationsEnabled) {
            paginator?.reload()
            notificationsEnabled = currentNotificationsEnabled
        }
    }

    override fun onDestroyView() {
        toolbar = null
        list = null
        adapter = null
        // Destroying the paginator ends its binding to the discarded list.
        paginator?.destroy()
        paginator = null
        super.onDestroyView()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Wide padding is reapplied because the screen width can change with configuration.
        list?.applyWidePaddingWithDecoration(null)
    }

    override fun loadFirstPage(paginator: Paginator, fromNetwork: Boolean): Observable<GetNotificationsSettings.SettingsResult> {
        // There is only one page, so the first page is just loadNext with "0".
        return loadNext("0", paginator)
    }

    /**
     * Ignores from and paginator. Every call builds the same request for this device.
     */
    override fun loadNext(from: String, paginator: Paginator): Observable<GetNotificationsSettings.SettingsResult> {
        val deviceId = DeviceIdProvider.getDeviceId(AppContextHolder.appContext)
        return GetNotificationsSettings(deviceId).toObservable()
    }

    override fun onNewData(req: Observable<GetNotificationsSettings.SettingsResult>, fromNetwork: Boolean, paginator: Paginator) {
        disposeOnDestroy(req.subscribe({
            adapter?.bindSettings(it)
            // Setting next-from to null marks the end, so the paginator asks for no further page.
            paginator.setNextFrom(null)
        }, ErrorLogger))
    }
}
