package com.vk.notifications

import com.vk.lists.Paginator
import com.vk.notifications.settings.NotificationsSettingsFragment
import com.vk.rxbinding.EventBus
import io.reactivex.Observable
import org.json.JSONObject
import sova.api.ApiRequest2
import sova.x.R
import sova.x.UserProfile
import sova.x.api.wall.GetWallSubscriptionsRequest
import sova.x.data.VKList

/**
 * The people and communities whose new posts the user is notified of (the settings' "new_posts"
 * category), page by page; removing one ends the notifications of its posts (wall.unsubscribe),
 * and the settings screen recounts.
 */
class PostNotificationsSettingsFragment : SourcesNotificationsSettingsFragment() {

    @Suppress("UNCHECKED_CAST")
    override fun requestProfiles(offset: Int, paginator: Paginator): Observable<VKList<UserProfile>> =
            GetWallSubscriptionsRequest(offset, paginator.pageSize).toObservable() as Observable<VKList<UserProfile>>

    override fun getEmptyTextRes() = R.string.not_new_posts_desc

    override fun getHeaderTextRes() = R.string.not_new_posts_header

    override fun isSubscribed(userId: Int): Observable<Boolean> =
            ApiRequest2<JSONObject>("wall.unsubscribe").addParam("owner_id", userId).toObservable().map { true }

    override fun refresh() {
        EventBus.instance.post(NotificationsSettingsFragment.InvalidateNewPostsEvent())
    }

    class FragmentBuilder : SourcesNotificationsSettingsFragment.FragmentBuilder(PostNotificationsSettingsFragment::class.java)
}
