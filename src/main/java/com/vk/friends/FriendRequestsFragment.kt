/*
 * Shows incoming friend requests and friend recommendations in a paginated grid, with two columns
 * on wide tablets and one column elsewhere. The first page comes from FriendRequestsRequest. Later
 * pages fetch more request notifications while the adapter has new items and a data source offset;
 * otherwise they fetch recommendations by the nextFrom cursor. onNewData merges each page into the
 * adapter, and on refresh it also updates counters and marks requests read. Accepting or declining
 * a request runs through acceptListener into FriendAcceptConsumer, which uses the companion
 * accessors, and a broadcast receiver registered from onCreate to onDestroy updates rows when a
 * status changes elsewhere.
 */
package com.vk.friends

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.vk.api.friends.FriendRequestsNotificationsRequest
import com.vk.api.friends.FriendRequestsRequest
import com.vk.api.friends.FriendsGetRecommendations
import com.vk.api.friends.FriendsMarkRequestsReadRequest
import com.vk.common.fragment.BaseFragment
import com.vk.core.util.Screen
import com.vk.dto.requests.UserRequestLists
import com.vk.extensions.applyWidePaddingWithDecoration
import com.vk.extensions.findViewByIdNoClick
import com.vk.extensions.setBackNavigation
import com.vk.extensions.withProgressDefault
import com.vk.imageloader.ImageLoader
import com.vk.lists.AbstractPaginatedView
import com.vk.lists.Paginator
import com.vk.lists.RecyclerPaginatedView
import com.vk.profile.base.BaseProfileFragment
import com.vk.stats.StatsSectionNames

import io.reactivex.Observable
import io.reactivex.functions.Consumer

import sova.x.Counters
import sova.x.R
import sova.x.RequestUserProfile
import sova.x.UserProfile
import sova.x.api.friends.FriendsAdd
import sova.x.api.friends.FriendsDelete
import sova.x.data.Friends
import sova.x.data.VKFromList
import sova.x.data.VKList
import sova.x.callbacks.AcceptListener
import sova.x.callbacks.ItemClickListener

class FriendRequestsFragment : BaseFragment(), Paginator.PaginationCallbacks<FriendRequestsFragment.RequestsResult> {

    companion object {
        fun getAdapter(fragment: FriendRequestsFragment): FriendRequestsAdapter? = fragment.adapter
        fun setRequestCount(fragment: FriendRequestsFragment, count: Int) { fragment.requestCount = count }
        fun isWideLayout(fragment: FriendRequestsFragment): Boolean = fragment.isWideScreen()
        fun getRequestCount(fragment: FriendRequestsFragment): Int = fragment.requestCount
        /**
         * getSpanSize and spanCount both use this value, so full-width rows and the grid agree: 2
         * columns on a wide screen, 1 otherwise.
         */
        fun getColumnCount(fragment: FriendRequestsFragment): Int = if (fragment.isWideScreen()) 2 else 1
        /**
         * Marks requests read on the server. On success ClearBadgeConsumer zeroes the unread
         * counter, and NoopConsumer discards errors.
         */
        fun clearRequestsBadge(fragment: FriendRequestsFragment) {
            FriendsMarkRequestsReadRequest().toObservable()
                    .subscribe(ClearBadgeConsumer, NoopConsumer)
        }
    }

    private var adapter: FriendRequestsAdapter? = null
    /**
     * The total of incoming requests from the latest refresh; FriendAcceptConsumer lowers it by
     * one per handled request, but never below zero.
     */
    private var requestCount: Int = 0
    private var toolbar : Toolbar? = null
    private var paginatedView: RecyclerPaginatedView? = null
    private var paginator: com.vk.lists.Paginator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = activity ?: return
        // Only senders that hold this permission reach the receiver. The onDestroy unregister
        // pairs with this call, and both are skipped when there is no activity.
        activity.registerReceiver(receiver, IntentFilter("com.vkontakte.android.ACTION_FRIEND_STATUS_CHANGED"), "sova.x.permission.ACCESS_DATA", null)
    }

    override fun onDestroy() {
        super.onDestroy()
        val activity = activity ?: return
        activity.unregisterReceiver(receiver)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        inflater.inflate(R.layout.layout_base_fragment, container, false).run {

            toolbar = findViewByIdNoClick(R.id.toolbar)
            toolbar?.setTitle(R.string.sett_friend_requests)
            toolbar?.setBackNavigation(this@FriendRequestsFragment) { activity?.onBackPressed() }
            paginatedView = findViewByIdNoClick<RecyclerPaginatedView>(R.id.rpb_list)
            // A position with no profile item (getItem returns null) spans every column, and a
            // profile spans one. For example, on a wide screen a header takes 2 spans and profiles
            // sit two to a row.
            paginatedView?.setLayoutType(AbstractPaginatedView.LayoutType.GRID)?.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int = if (adapter?.getItem(position) == null) getColumnCount(this@FriendRequestsFragment) else 1
            })?.setSpanCountProvider(object : AbstractPaginatedView.SpanCountProvider {
                override fun spanCount(viewType: Int): Int {
                    return getColumnCount(this@FriendRequestsFragment)
                }
            })?.build()

            // The adapter exists only from here on, so every other use goes through ?., except
            // loadNext, which needs it already set.
            adapter = FriendRequestsAdapter(activity, profileClickListener, acceptListener)
            paginatedView?.setAdapter(adapter)

            // Applied again in onConfigurationChanged, because the screen width can change after
            // creation.
            paginatedView?.applyWidePaddingWithDecoration(null)

            paginatedView?.recyclerView?.addItemDecoration(me.brasavel.appkit.views.DividerItemDecoration.create(activity).setItemFilter(object : me.brasavel.appkit.views.DividerItemDecoration.DividerFilter {
                override fun shouldShowDivider(position: Int): Boolean {
                    // nextIsCell is true when this position holds a profile and the next row is of
                    // type TYPE_SHOW_ALL.
                    val nextIsCell = position + 1 < (adapter?.itemCount ?: 0) && adapter?.getItem(position) != null && (adapter?.getItemViewType(position + 1) == FriendRequestsAdapter.TYPE_SHOW_ALL)
                    return if (isWideLayout(this@FriendRequestsFragment)) {
                        nextIsCell
                    } else {
                        // In a single column a divider also separates two profiles in a row:
                        // profiles at 3 and 4 put a divider under 3.
                        val wideCells = adapter?.getItem(position) != null && adapter?.getItem(position + 1) != null
                        wideCells || nextIsCell
                    }
                }
            }))


            // Built after the adapter and view are set up, because the pagination callbacks read
            // the adapter.
            paginator = com.vk.lists.Paginator.builder(this@FriendRequestsFragment)
                    .setPageRequestListener { offset ->
                        val user = adapter?.getItem(offset) ?: return@setPageRequestListener
                        ImageLoader.preloadImage(user.photo)
                        user.mutualFriends?.forEach { friend -> ImageLoader.preloadImage(friend.photo) }
                    }
                    .buildAndBind(paginatedView)

            return this
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        paginatedView?.applyWidePaddingWithDecoration(null)
    }

    /**
     * Needs a tablet and a width of at least 800dp, so a tablet at 768dp gets one column.
     */
    private fun isWideScreen(): Boolean = activity != null && this.resources != null && Screen.isTablet(activity) && this.resources.configuration.screenWidthDp >= 800

    // Pagination

    override fun loadFirstPage(paginator: com.vk.lists.Paginator, reset: Boolean): Observable<RequestsResult> {
        // DtoToResultMapper fills only response, which selects the refresh handling in onNewData.
        return FriendRequestsRequest(paginator.pageSize).toObservable()
                .map(DtoToResultMapper)
    }

    override fun loadNext(nextFrom: String?, paginator: com.vk.lists.Paginator): Observable<RequestsResult> {
        // The adapter must exist here. With newCount 45, offset 20 and page size 20, count =
        // min(25, 20) = 20. Once the offset is null or newCount is 0, recommendations load by the
        // nextFrom cursor.
        return if (adapter!!.newCount > 0 && adapter!!.dataSource.offset != null) {
            val count = Math.min(adapter!!.newCount - adapter!!.dataSource.offsetInt, paginator.pageSize)
            FriendRequestsNotificationsRequest(count, adapter!!.dataSource.offsetInt).toObservable()
                    .map(ResultFromListMapper)
        } else {
            FriendsGetRecommendations(nextFrom, paginator.pageSize).toObservable()
                    .map(ResultFromFromListMapper)
        }
    }

    override fun onNewData(observable: Observable<RequestsResult>, refresh: Boolean, paginator: com.vk.lists.Paginator) {
        // The subscription is disposed with the fragment, and ErrorLogConsumer handles errors.
        disposeOnDestroy(observable.subscribe(object : Consumer<RequestsResult> {
            override fun accept(it: RequestsResult) {
                val response = it.response
                if (refresh) {
                    // A missing response or list counts as 0. newCount takes the friends list
                    // total and requestCount takes the requests total.
                    val friendCount = response?.friends?.total ?: 0
                    val requestCount = response?.requests?.total ?: 0
                    adapter?.newCount = friendCount
                    adapter?.requestCount = requestCount
                    setRequestCount(this@FriendRequestsFragment, requestCount)
                    adapter?.onRetry()

                    val friends = response?.friends
                    // Friends are added first and the offset advances by their total. If the data
                    // source then has no offset, requests and recommendations go in at once.
                    // Otherwise the requests are held in adapter.requests until the first
                    // recommendations page.
                    if (response != null && friends != null) {
                        adapter?.addItems(friends)
                        adapter?.dataSource?.advanceOffset(friends.total)
                        if (adapter?.dataSource?.offset == null) {
                            response.requests?.let { adapter?.addItems(it) }
                            adapter?.addItems(response.recommendations)
                        } else {
                            response.requests?.let { adapter?.requests = it }
                        }
                    } else if (response != null) {
                        // With no friends list the offset is cleared, so loadNext goes straight to
                        // recommendations.
                        adapter?.dataSource?.setOffset(null)
                        response.requests?.let { adapter?.addItems(it) }
                        adapter?.addItems(response.recommendations)
                    }
                    // A missing recommendations list leaves the cursor null.
                    paginator.setNextFrom(response?.recommendations?.nextFrom)

                    // The request count is clamped to at least 0 before it feeds the counters and
                    // the IN broadcast.
                    val normalizedCount = requestCount.coerceAtLeast(0)
                    Counters.setFriends(normalizedCount)
                    // clearRequestsBadge below resets this unread value to 0 once the server
                    // accepts the read mark.
                    Counters.setFriendsUnread(friendCount)

                    Friends.sendFriendCounterChanged(normalizedCount, Friends.Request.IN)

                    clearRequestsBadge(this@FriendRequestsFragment)
                } else if (it.requests != null) {
                    adapter?.addItems(it.requests)
                    adapter?.dataSource?.advanceOffset(adapter?.newCount ?: 0)
                } else if (it.fromList != null) { // load recommends
                    // Held requests are flushed before the first recommendations page so that they
                    // appear above it, then cleared so that they are not added twice.
                    if (adapter?.requests != null) {
                        adapter?.requests?.let { adapter?.addItems(it) }
                        adapter?.requests = null
                    }
                    adapter?.addItems(it.fromList)
                    paginator.setNextFrom(it.fromList?.nextFrom)
                }
            }
        }, ErrorLogConsumer))
    }

    /**
     * Each mapper sets exactly one field. onNewData picks its branch by the refresh flag and then
     * by which field is non-null.
     */
    class RequestsResult(
            val response: UserRequestLists?,
            val requests: VKList<RequestUserProfile>?,
            val fromList: VKFromList<RequestUserProfile>?
    )

    // Actions

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if ("com.vkontakte.android.ACTION_FRIEND_STATUS_CHANGED" == intent.action) {
                // A missing id defaults to 0. Status 1 or 3 marks the matching profile accepted,
                // and any other value marks it not accepted. replaceItem with the same object
                // rebinds the row, and no match means no change.
                val targetId = intent.getIntExtra("id", 0)
                val newStatus = intent.getIntExtra("status", 0)
                adapter?.findItem(ProfileIdFilter(targetId))?.apply {
                    accepted = newStatus == 1 || newStatus == 3
                }?.let { adapter?.replaceItem(it, it) }
            }
        }
    }

    private val profileClickListener = object : ItemClickListener<UserProfile> {
        override fun onItemClick(item: UserProfile) {
            // Opens the profile with the friendsRequests statistics ref.
            BaseProfileFragment.ProfileArgs(item.uid).setRef(StatsSectionNames.friendsRequests).open(activity)
        }
    }

    private val acceptListener = object : AcceptListener<RequestUserProfile, Boolean> {
        override fun onAccept(item: RequestUserProfile, isAccepted: Boolean?, position: Int) {
            // Accepting sends friends.add (FriendsAdd) and refusing friends.delete (FriendsDelete),
            // for recommendations and incoming requests alike; only recommendations and accepts
            // carry the statistics ref. A null isAccepted throws here.
            val req = if (item.isRecommendation) {
                if (isAccepted!!) FriendsAdd(item.uid, null).setRef(StatsSectionNames.friendsRequests)
                else FriendsDelete(item.uid).setRef(StatsSectionNames.friendsRequests)
            } else {
                if (isAccepted!!) FriendsAdd(item.uid, null).setRef(StatsSectionNames.friendsRequests)
                else FriendsDelete(item.uid)
            }
            // A progress indicator is shown while the call runs. FriendAcceptConsumer handles
            // success and IgnoreConsumer discards errors.
            req.toObservable().withProgressDefault(activity)
                    .subscribe(FriendAcceptConsumer(this@FriendRequestsFragment, item, isAccepted), IgnoreConsumer)
        }
    }
}
