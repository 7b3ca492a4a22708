/*
 * Supplies the friends tab of the mention picker, with two page loaders feeding one
 * FriendsMentionAdapter. groupsLoader pages through the plain friends list, and searchLoader pages
 * through friend search results for queryText. Each loader's first page is just loadNext at offset
 * 0. In onNewData, each loader subscribes to the request, appends the items to the adapter,
 * reports the total count to the paginator and registers the subscription through addDisposable.
 */
package com.vk.newsfeed.posting.attachments.mention

import com.vk.api.friends.FriendsGetRequest
import com.vk.api.friends.SearchFriendsRequest
import com.vk.api.friends.SearchFriendsResult
import com.vk.common.VkPaginationList
import com.vk.lists.Paginator
import com.vk.newsfeed.posting.attachments.base.ItemCallback
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import sova.x.R
import sova.x.UserProfile

class FriendsMentionController(private val fragment: PostingAttachMentionFragment, itemClickListener: ItemCallback<UserProfile?>) : BaseMentionList(fragment) {
    override val adapter = FriendsMentionAdapter(itemClickListener)

    override val groupsLoader = object : Paginator.PageLoader<VkPaginationList<UserProfile>> {
        override fun loadFirstPage(paginator: Paginator?, isReload: Boolean): Observable<VkPaginationList<UserProfile>> = loadNext(0, paginator)

        override fun loadNext(offset: Int, paginator: Paginator?): Observable<VkPaginationList<UserProfile>> =
                FriendsGetRequest(offset, paginator?.pageSize ?: 30).toObservable()

        override fun onNewData(observable: Observable<VkPaginationList<UserProfile>>?, isReload: Boolean, paginator: Paginator?) {
            observable?.let {
                it.subscribe(Consumer<VkPaginationList<UserProfile>> {
                                // Every loaded page of the plain friends list switches off search
                                // in the fragment's menu.
                                fragment.hideOptionsMenu()
                                adapter.addItems(it.items)
                                paginator?.setTotalCount(it.count)
                },
                        errorHandler?.let { FunctionConsumer(it) }
                )?.let { addDisposable(it) }
            }
        }
    }

    override val searchLoader = object: Paginator.PageLoader<SearchFriendsResult> {
        override fun loadFirstPage(paginator: Paginator?, isReload: Boolean): Observable<SearchFriendsResult> = loadNext(0, paginator)

        override fun loadNext(offset: Int, paginator: Paginator?): Observable<SearchFriendsResult> =
                SearchFriendsRequest(queryText, offset, paginator?.pageSize ?: 30).toObservable()

        override fun onNewData(observable: Observable<SearchFriendsResult>?, isReload: Boolean, paginator: Paginator?) {
            observable?.let {
                it.subscribe(Consumer<SearchFriendsResult> {
                            adapter.addItems(it.profiles.items)
                            // The result's friendsCount is used as the selection index, and the
                            // footer delegate is switched on for search pages only.
                            adapter.setSelectedIndex(it.friendsCount)
                            adapter.setFooterVisible(true)
                            paginator?.setTotalCount(it.profiles.count)
                        },
                                errorHandler?.let { FunctionConsumer(it) }
                        )?.let { addDisposable(it) }
            }
        }
    }

    /**
     * Falls back to an empty title while no view context is available.
     */
    override fun getTitle(): String = paginatedView?.context?.getString(R.string.friends) ?: ""

}
