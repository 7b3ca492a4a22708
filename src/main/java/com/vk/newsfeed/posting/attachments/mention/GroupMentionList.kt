/*
 * Shows groups to mention. A blank query lists the user's groups through GroupsLoadCallable. Text
 * runs a remote GroupsSearch whose results SearchMergeFunction merges with local
 * Groups.findByQuery matches. Both loaders append into the same GroupMentionAdapter and route
 * errors and subscriptions through the base class.
 */
package com.vk.newsfeed.posting.attachments.mention

import com.vk.api.groups.GroupsSearch
import com.vk.common.VkPaginationList
import com.vk.common.fragment.BaseFragment
import com.vk.lists.Paginator
import com.vk.newsfeed.posting.attachments.base.ItemCallback
import io.reactivex.Observable
import sova.x.R
import sova.api.Group
import sova.x.data.Groups
import java.util.ArrayList

class GroupMentionList(fragment: BaseFragment, itemListener: ItemCallback<in Group>) : BaseMentionList(fragment) {
    /**
     * The title comes from the view's context, so it is empty before setupView and after release.
     */
    override fun getTitle(): String = paginatedView?.context?.getString(R.string.groups) ?: ""

    protected val listAdapter = GroupMentionAdapter(itemListener)

    public override val adapter: MentionListAdapter<*>
        get() = listAdapter

    override val groupsLoader: Paginator.PageLoader<ArrayList<Group>> = object : Paginator.PageLoader<ArrayList<Group>> {
        override fun loadFirstPage(paginator: Paginator?, isReload: Boolean): Observable<ArrayList<Group>> = loadNext(0, paginator)

        override fun loadNext(offset: Int, paginator: Paginator?): Observable<ArrayList<Group>> = Observable.fromCallable(GroupsLoadCallable(offset))

        override fun onNewData(observable: Observable<ArrayList<Group>>?, isReload: Boolean, paginator: Paginator?) {
            observable?.subscribe({ groups ->
                listAdapter.addItems(groups)
                // The total is the size of this single batch, because GroupsLoadCallable returns
                // an empty list for any nonzero offset.
                paginator?.setTotalCount(groups.size)
            }, errorHandler)?.let { d ->
                addDisposable(d)
            }
        }
    }

    override val searchLoader: Paginator.PageLoader<Pair<VkPaginationList<Group>, Int>> = object : Paginator.PageLoader<Pair<VkPaginationList<Group>, Int>> {
        override fun loadFirstPage(paginator: Paginator?, isReload: Boolean): Observable<Pair<VkPaginationList<Group>, Int>> = loadNext(0, paginator)

        override fun loadNext(offset: Int, paginator: Paginator?): Observable<Pair<VkPaginationList<Group>, Int>> {
            // Local matches are fetched again for every page, so the same list sets both the
            // remote offset and the merge. With 4 local matches and offset 30, the remote request
            // starts at 26.
            val existing: ArrayList<Group> = Groups.findByQuery(queryText) as ArrayList<Group>
            // Remote search skips as many results as the local matches already cover
            return GroupsSearch(queryText, Math.max(offset - existing.size, 0), paginator?.getPageSize() ?: 30).toObservable()
                    .map(SearchMergeFunction(existing, offset))
        }

        override fun onNewData(observable: Observable<Pair<VkPaginationList<Group>, Int>>?, isReload: Boolean, paginator: Paginator?) {
            observable?.subscribe({ result ->
                listAdapter.addItems(result.first.items)
                listAdapter.setFooterVisible(true)
                // The second value is the number of local matches, so the selection moves to the
                // first row after them.
                listAdapter.setSelectedIndex(result.second)
                // The total counts remote results plus local matches.
                paginator?.setTotalCount(result.first.count)
            }, errorHandler)?.let { d ->
                addDisposable(d)
            }
        }

    }
}
