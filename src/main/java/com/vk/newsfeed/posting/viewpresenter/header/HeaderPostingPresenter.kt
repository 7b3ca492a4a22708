/*
 * Manages the posting header's author picker: the target the post is published as (the current
 * user or a group) and whether the author list is expanded. Groups are loaded page by page through
 * a Paginator bound to the adapter's authors view. GroupsLoader issues each request and sends its
 * results to onGroupsLoaded, which appends admin groups not yet listed. Assigning target updates
 * the adapter, notifies the listener and collapses an open list. initPaginator must run before
 * reset or the hasMore calls have any effect.
 */
package com.vk.newsfeed.posting.viewpresenter.header

import com.vk.lists.Paginator
import com.vk.newsfeed.posting.HeaderContract
import com.vk.newsfeed.posting.PostingContract
import com.vk.newsfeed.posting.PostingRequests
import com.vk.sharing.target.Target
import io.reactivex.functions.Consumer
import io.reactivex.Observable
import sova.api.Group
import sova.x.auth.AuthSession
import sova.x.data.VKList
import kotlin.math.max

class HeaderPostingPresenter(private val listener: PostingContract.PostingPresenterContract,
                             private val adapter: HeaderContract.PostingAdapter,
                             private val groupsRepository: PostingRequests) : HeaderContract.HeaderPresenter {

    private companion object {

        const val DEFAULT_PAGE_SIZE = 20

    }

    private var paginator: Paginator? = null

    override var isExpanded: Boolean = false
        private set

    /**
     * A null assignment is ignored and the previous target stays. Any non-null value, even the
     * current one, is stored and again sent to the adapter and the listener.
     */
    override var target: Target? = null
        set(selectedTarget) {
            if (selectedTarget == null) {
                return
            }
            field = selectedTarget
            adapter.updateAuthor(selectedTarget)
            listener.onTargetSelected(selectedTarget)
            if (isExpanded) {
                setExpanded(false)
            }
        }

    private val groupsProvider by lazy { GroupsLoader() }

    private var offset = 0

    override fun initPaginator() {
        setRefreshing(false)
        paginator = Paginator.builder(groupsProvider)
            .setPageSize(DEFAULT_PAGE_SIZE)
            .setReloadOnBind(false)
            .setClearOnReload(false)
            .buildAndBind(adapter.getAuthorsView())
    }

    override fun reset() {
        paginator?.reset()
    }

    override fun onCreateGroupClick() {
        listener.onClose()
    }

    override fun onChooseGroupClick() {
        listener.publish()
    }

    override fun selectTarget(target: Target?) {
        this.target = target
    }

    override fun setOffset(value: Int) {
        offset = value
    }

    /**
     * Set when selectGroup gets a group. Once it is nonzero, onGroupsLoaded drops every loaded
     * page, so no paged groups are appended after a group has been preselected.
     */
    private var selectedGroupId = 0

    override fun selectCurrentUser() {
        val target = Target(AuthSession.getCurrent().getProfile())
        adapter.addTarget(target)
        this.target = target

        paginator?.setHasMore(true)
    }

    override fun selectGroup(group: Group?, selected: Boolean) {
        paginator?.setHasMore(false)

        // With selected false, the current user is added and becomes the target, and the group is
        // only added to the list. For example, selectGroup(g, false) adds the user, then g, and
        // leaves the user as target. selectGroup(g, true) adds only g and makes it the target.
        if (!selected) {
            val target = Target(AuthSession.getCurrent().getProfile())
            adapter.addTarget(target)
            this.target = target
        }

        group?.let { group ->
            val target = Target(group)
            selectedGroupId = target.id
            adapter.addTarget(target)

            if (selected) {
                this.target = target
            }
        }
    }

    override fun toggleExpanded() {
        // The listener is notified even when setExpanded changed nothing because the adapter is
        // disabled.
        setExpanded(!isExpanded)
        listener.onHeaderToggled()
    }

    override fun collapse() {
        if (!isExpanded) {
            return
        }

        setExpanded(false)
    }

    override fun hide() {
        adapter.cancelAnimations()
        // Unlike collapse, this clears the flag without calling hideAuthors.
        isExpanded = false
    }

    override fun onShow() {
        adapter.onShow()
    }

    override fun onHide() {
        adapter.onHide()
    }

    private var loaded = false

    override fun setRefreshing(loading: Boolean) {
        // The second argument is true until the first call with loading set to true. initPaginator
        // sends (false, true). A later setRefreshing(true) sends (true, true) and sets loaded, and
        // every call after that passes false.
        adapter.setRefreshing(loading, !loaded)
        if (loading && !loaded) {
            loaded = true
        }
    }

    override fun onGroupsLoaded(groups: VKList<Group>) {
        if (selectedGroupId != 0) {
            return
        }

        for (group in groups) {
            val isSelected = adapter.targets.any { it.id == group.id }
            // Here selectedGroupId is always 0, so duplicates are found only through id matches
            // against existing targets. Groups with adminLevel 0 are skipped.
            if (group.id != selectedGroupId &&
                !isSelected &&
                group.adminLevel != 0) {
                adapter.addTarget(Target(group))
            }
        }

        // The response's hasMore decides whether the paginator asks for another page.
        paginator?.setHasMore(groups.hasMore())
    }

    override fun onDestroy() {
        adapter.release()
    }

    override fun onAuthorSelected(target: Target) {
        this.target = target
    }

    override fun onSenderLayoutClick() {
        toggleExpanded()
    }

    private fun setExpanded(value: Boolean) {
        // When the adapter is disabled, nothing changes, not even isExpanded.
        if (!adapter.isEnabled()) return

        if (value) {
            adapter.showAuthors()
        } else {
            adapter.hideAuthors()
        }
        isExpanded = value
    }

    private inner class GroupsLoader : Paginator.PageLoader<VKList<Group>> {

        override fun loadFirstPage(p: Paginator, fromNextPage: Boolean): Observable<VKList<Group>> {
            return loadNext(0, p)
        }

        override fun loadNext(offset: Int, p: Paginator?): Observable<VKList<Group>> {
            // The paginator offset is lowered by one and clamped at 0. Offsets 0 and 1 both
            // request from 0, and offset 21 requests from 20. The page size falls back to 20 when
            // no paginator is passed.
            return PostingRequests.loadEditorGroups(max(0, offset - 1), p?.getPageSize() ?: 20)
        }

        override fun onNewData(request: Observable<VKList<Group>>?, reset: Boolean, p: Paginator) {
            // A null request returns without subscribing. Otherwise the disposable is registered
            // with the listener. Errors go to OnGroupsError and are dropped, so a failed page
            // leaves the list and hasMore unchanged.
            val disposable = request?.subscribe(OnGroupsLoaded(),
                                        OnGroupsError())
                    ?: return
            listener.addDisposable(disposable)
        }

        private inner class OnGroupsLoaded : Consumer<VKList<Group>> {
            override fun accept(t: VKList<Group>) {
                onGroupsLoaded(t)
            }
        }

        private inner class OnGroupsError : Consumer<Throwable> {
            override fun accept(e: Throwable) {
                // Group loading errors are ignored
            }
        }
    }
}
