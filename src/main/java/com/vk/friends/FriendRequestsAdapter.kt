/*
 * Builds a RecyclerView adapter for friend requests and recommendations, where each data row is a
 * FriendRequestHolder and extra rows come from four delegates registered in init. Each delegate
 * keeps a reference to the adapter. It decides from newCount, requestCount, dataSource.offset and
 * the isRecommendation flag of neighbouring items whether its row goes before the first item,
 * after the last or between two items. Callers must keep newCount and requestCount in step with
 * the data, because the delegates read them on every check. onRetry clears the cached requests and
 * restarts paging from offset zero.
 */
package com.vk.friends

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.vk.common.animation.AbstractGroupedAdapter
import com.vk.common.widget.HeaderHolder
import com.vk.lists.DelegatingAdapter
import com.vk.lists.PageCounter
import com.vk.navigation.FragmentLauncher
import com.vk.stats.StatsSectionNames
import sova.x.R
import sova.x.RequestUserProfile
import sova.x.UserProfile
import sova.x.callbacks.AcceptListener
import sova.x.callbacks.ItemClickListener
import sova.ui.holder.FriendRequestHolder

class FriendRequestsAdapter(private val context: Context, private val profileClickListener: ItemClickListener<UserProfile>, private val acceptListener: AcceptListener<RequestUserProfile, Boolean>?) : AbstractGroupedAdapter<RequestUserProfile>() {
    /**
     * Paging position; only the adapter can replace it, and ShowAllItem reads its offset to decide
     * whether the show-all row appears.
     */
    var dataSource = PageCounter()
        private set

    /**
     * Read by every header delegate and by ShowAllItem; nothing here updates them, so they stay 0
     * until set from outside.
     */
    var newCount: Int = 0
    var requestCount: Int = 0
    var requests: ArrayList<RequestUserProfile>? = null

    /**
     * Shared base for the three header rows. None is ever placed after the last item, all report
     * TYPE_HEADER, and all build a HeaderHolder from the same plural resource; subclasses choose
     * the text and where the header goes.
     */
    private abstract class HeaderItem(internal val adapter: FriendRequestsAdapter) : DelegatingAdapter.AdapterDelegate<RequestUserProfile> {

        override fun matchesLast(item: RequestUserProfile?): Boolean {
            return false
        }

        override fun getViewType(): Int {
            return TYPE_HEADER
        }

        override fun createViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            return HeaderHolder(parent, R.plurals.friend_requests_new)
        }
    }

    private class NewRequestsHeader(adapter: FriendRequestsAdapter) : HeaderItem(adapter) {

        /**
         * Shows newCount through the plural resource the holder was built with.
         */
        override fun bindViewHolder(vh: RecyclerView.ViewHolder) {
            (vh as HeaderHolder).bindQuantity(adapter.newCount)
        }

        override fun matchesFirst(item: RequestUserProfile?): Boolean {
            // Leads the list only when at least one new request exists.
            return adapter.newCount > 0
        }

        override fun matchesAt(prev: RequestUserProfile?, item: RequestUserProfile?, position: Int, count: Int): Boolean {
            return false
        }
    }

    private class ViewedRequestsHeader(adapter: FriendRequestsAdapter) : HeaderItem(adapter) {

        override fun bindViewHolder(vh: RecyclerView.ViewHolder) {
            (vh as HeaderHolder).bindTextRes(R.string.friend_requests_viewed)
        }

        override fun matchesFirst(item: RequestUserProfile?): Boolean {
            return adapter.newCount == 0 && adapter.requestCount > 0
        }

        override fun matchesAt(prev: RequestUserProfile?, item: RequestUserProfile?, position: Int, count: Int): Boolean {
            // Goes between items when viewed requests exist and either there are no new requests
            // or count is one more than newCount. For example, requestCount 5 and newCount 2 leave
            // 3 viewed, so it matches when count is 3.
            return adapter.requestCount - adapter.newCount > 0 && (adapter.newCount == 0 || (adapter.newCount + 1) == count)
        }
    }

    private class ShowAllItem(private val adapter: FriendRequestsAdapter) : DelegatingAdapter.AdapterDelegate<RequestUserProfile> {

        /**
         * True only with more than two viewed requests: requestCount 5 with newCount 2 leaves 3,
         * which is true; 4 with 2 leaves 2, which is false.
         */
        private val hasHiddenRequests: Boolean
            get() = adapter.requestCount - adapter.newCount > 2

        override fun matchesFirst(item: RequestUserProfile?): Boolean {
            return false
        }

        override fun matchesLast(item: RequestUserProfile?): Boolean {
            // After the last item only if that item is a request rather than a recommendation, and
            // only while dataSource.offset is null.
            return hasHiddenRequests && adapter.dataSource.offset == null && item != null && !item.isRecommendation
        }

        override fun matchesAt(prev: RequestUserProfile?, item: RequestUserProfile?, position: Int, count: Int): Boolean {
            // Marks the end of the run of requests: prev is a request and the next item is missing
            // or is a recommendation.
            return hasHiddenRequests && adapter.dataSource.offset == null && prev != null && !prev.isRecommendation && (item == null || item.isRecommendation)
        }

        override fun getViewType(): Int = TYPE_SHOW_ALL

        override fun createViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            return object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.friends_show_all, parent, false)) {
                init {
                    // Opens the full requests screen using the row's own context.
                    itemView.setOnClickListener { FragmentLauncher.start(FriendRequestsFragment::class.java, itemView.context) }
                }
            }
        }

        override fun bindViewHolder(vh: RecyclerView.ViewHolder) {}
    }

    private class RecommendationsHeader(adapter: FriendRequestsAdapter) : HeaderItem(adapter) {

        override fun matchesFirst(item: RequestUserProfile?): Boolean {
            // Leads the list only when there are no requests at all, so the list starts with
            // recommendations.
            return adapter.newCount == 0 && adapter.requestCount == 0
        }

        override fun matchesAt(prev: RequestUserProfile?, item: RequestUserProfile?, position: Int, count: Int): Boolean {
            // Placed wherever a recommendation follows a request or nothing.
            return (prev == null || !prev.isRecommendation) && item != null && item.isRecommendation
        }

        override fun bindViewHolder(vh: RecyclerView.ViewHolder) {
            (vh as HeaderHolder).bindTextRes(R.string.recommendations)
        }
    }

    init {
        // Each delegate gets this adapter, so its checks read the counts current at call time.
        addDelegate(NewRequestsHeader(this))
        addDelegate(ViewedRequestsHeader(this))
        addDelegate(ShowAllItem(this))
        addDelegate(RecommendationsHeader(this))
    }

    override fun onRetry() {
        super.onRetry()
        // Drops the cached requests and resets the offset to 0, so the next load starts from the
        // first page.
        requests = null
        dataSource.offsetInt = 0
    }

    override fun itemType(position: Int): Int {
        val item = this.getItem(position)
        // Assumes the item at position is non-null. The flag splits rows into request and
        // recommendation types, though both get the same holder.
        return if (item!!.isRecommendation) TYPE_RECOMMENDATION else TYPE_REQUEST
    }

    override fun getGroupType(): Int {
        return TYPE_HEADER
    }

    override fun createItemHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every item row, whatever its type, gets a FriendRequestHolder wired to the profile-click
        // and accept listeners.
        return FriendRequestHolder(parent, StatsSectionNames.friendsRequests).withListeners(profileClickListener, acceptListener)
    }

    override fun bindItem(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FriendRequestHolder) {
            holder.setItem(getItem(position))
        }
    }

    companion object {

        /**
         * Only TYPE_SHOW_ALL is visible outside this class.
         */
        private val TYPE_HEADER = 0
        val TYPE_SHOW_ALL = 1
        private val TYPE_REQUEST = 2
        private val TYPE_RECOMMENDATION = 3
    }
}
