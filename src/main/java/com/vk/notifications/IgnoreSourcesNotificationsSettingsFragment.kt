package com.vk.notifications

import com.vk.api.notifications.GetIgnoredSources
import com.vk.api.notifications.RemoveFromIgnored
import com.vk.core.util.ToastUtils
import com.vk.lists.Paginator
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
class IgnoreSourcesNotificationsSettingsFragment : NotificationSourcesFragment() {

    override val adapter = NotificationSourcesAdapter { remove(it) }

    @Suppress("UNCHECKED_CAST")
    override fun loadNext(offset: Int, paginator: Paginator): Observable<VKList<UserProfile>> =
            GetIgnoredSources(offset, paginator.pageSize).toObservable() as Observable<VKList<UserProfile>>

    private fun remove(profile: UserProfile) {
        RemoveFromIgnored(profile.uid).toObservable().observeOn(AndroidSchedulers.mainThread()).subscribe({
            adapter.removeItem(profile)
            EventBus.instance.post(NotificationsSettingsFragment.InvalidateIgnoreSourcesEvent())
        }, { ToastUtils.showToast(R.string.error) }).disposeOnDestroy()
    }

    class FragmentBuilder : Builder(IgnoreSourcesNotificationsSettingsFragment::class.java)
}
