package com.vk.notifications

import com.vk.lists.Paginator
import io.reactivex.Observable
import sova.x.UserProfile
import sova.x.api.wall.GetWallSubscriptionsRequest
import sova.x.data.VKList

/**
 * The people and communities whose new posts the user is notified of (the settings' "new_posts"
 * category), page by page.
 */
class PostNotificationsSettingsFragment : NotificationSourcesFragment() {

    override val adapter = NotificationSourcesAdapter(null)

    @Suppress("UNCHECKED_CAST")
    override fun loadNext(offset: Int, paginator: Paginator): Observable<VKList<UserProfile>> =
            GetWallSubscriptionsRequest(offset, paginator.pageSize).toObservable() as Observable<VKList<UserProfile>>

    class FragmentBuilder : Builder(PostNotificationsSettingsFragment::class.java)
}
