package com.vk.notifications

import com.vk.api.notifications.GetIgnoredSources
import com.vk.api.notifications.RemoveFromIgnored
import com.vk.lists.Paginator
import com.vk.notifications.settings.NotificationsSettingsFragment
import com.vk.rxbinding.EventBus
import io.reactivex.Observable
import sova.x.R
import sova.x.UserProfile
import sova.x.data.VKList

/**
 * The sources whose notifications the user turned off (the settings' "ignored_sources" category),
 * page by page; removing one turns its notifications back on, and the settings screen recounts.
 */
class IgnoreSourcesNotificationsSettingsFragment : SourcesNotificationsSettingsFragment() {

    @Suppress("UNCHECKED_CAST")
    override fun requestProfiles(offset: Int, paginator: Paginator): Observable<VKList<UserProfile>> =
            GetIgnoredSources(offset, paginator.pageSize).toObservable() as Observable<VKList<UserProfile>>

    override fun getEmptyTextRes() = R.string.not_ignored_sources_desc

    override fun getHeaderTextRes() = R.string.not_ignored_sources_header

    override fun isSubscribed(userId: Int): Observable<Boolean> = RemoveFromIgnored(userId).toObservable().map { true }

    override fun refresh() {
        EventBus.instance.post(NotificationsSettingsFragment.InvalidateIgnoreSourcesEvent())
    }

    class FragmentBuilder : SourcesNotificationsSettingsFragment.FragmentBuilder(IgnoreSourcesNotificationsSettingsFragment::class.java)
}
