package com.vk.notifications

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.api.notifications.GetIgnoredSources
import com.vk.api.notifications.RemoveFromIgnored
import com.vk.common.fragment.BaseFragment
import com.vk.core.util.ToastUtils
import com.vk.extensions.find
import com.vk.extensions.setBackNavigation
import com.vk.lists.AbstractPaginatedView
import com.vk.lists.Paginator
import com.vk.lists.RecyclerPaginatedView
import com.vk.navigation.FragmentLauncher
import com.vk.notifications.settings.NotificationsSettingsFragment
import com.vk.rxbinding.EventBus
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import sova.x.R
import sova.x.UserProfile
import sova.x.data.VKList

/**
 * The sources whose notifications the user turned off (the settings' "ignored_sources" category),
 * page by page; removing one turns its notifications back on, and the settings screen recounts.
 */
class IgnoreSourcesNotificationsSettingsFragment : BaseFragment(), Paginator.PageLoader<VKList<UserProfile>> {

    private val adapter = NotificationSourcesAdapter { remove(it) }
    private var paginator: Paginator? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.layout_base_fragment, container, false)
        val toolbar = view.find<Toolbar>(R.id.toolbar)
        toolbar.title = arguments?.getString(TITLE)
        toolbar.setBackNavigation(this) { activity?.onBackPressed() }
        val list = view.find<RecyclerPaginatedView>(R.id.rpb_list)
        list.setLayoutType(AbstractPaginatedView.LayoutType.LINEAR).build()
        list.setAdapter(adapter)
        paginator = Paginator.builder(this).setPageSize(PAGE_SIZE).buildAndBind(list)
        return view
    }

    override fun onDestroyView() {
        paginator?.destroy()
        paginator = null
        super.onDestroyView()
    }

    override fun loadFirstPage(paginator: Paginator, isReload: Boolean): Observable<VKList<UserProfile>> = loadNext(0, paginator)

    @Suppress("UNCHECKED_CAST")
    override fun loadNext(offset: Int, paginator: Paginator): Observable<VKList<UserProfile>> =
            GetIgnoredSources(offset, paginator.pageSize).toObservable() as Observable<VKList<UserProfile>>

    override fun onNewData(observable: Observable<VKList<UserProfile>>, isReload: Boolean, paginator: Paginator) {
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe({ list ->
            if (isReload) adapter.setItems(list) else adapter.addItems(list)
            paginator.setTotalCount(list.total)
        }, { /* the paginator shows the error */ }).disposeOnDestroy()
    }

    private fun remove(profile: UserProfile) {
        RemoveFromIgnored(profile.uid).toObservable().observeOn(AndroidSchedulers.mainThread()).subscribe({
            adapter.removeItem(profile)
            EventBus.instance.post(NotificationsSettingsFragment.InvalidateIgnoreSourcesEvent())
        }, { ToastUtils.showToast(R.string.error) }).disposeOnDestroy()
    }

    class FragmentBuilder : FragmentLauncher(IgnoreSourcesNotificationsSettingsFragment::class.java) {
        fun withTitle(title: String?): FragmentBuilder {
            args.putString(TITLE, title)
            return this
        }
    }

    companion object {
        private const val TITLE = "title"
        private const val PAGE_SIZE = 50
    }
}
