package com.vk.newsfeed.posting

import android.view.View
import com.vk.lists.RecyclerPaginatedView
import com.vk.newsfeed.posting.viewpresenter.header.OnAuthorSelectListener
import com.vk.sharing.target.Target
import sova.api.Group
import sova.x.data.VKList

/**
 * The editor's header: who posts (the user or a community the user runs), with a row of authors to pick from,
 * and the close and done buttons.
 */
interface HeaderContract {

    interface PostingAdapter : PostingViewContracts.PostingView<HeaderPresenter> {
        val targets: List<Target>

        fun isEnabled(): Boolean

        fun bindViews(view: View)

        fun release()

        fun selectAuthor(target: Target)

        fun updateAuthor(target: Target)

        fun addTarget(target: Target)

        fun reloadAuthors()

        fun getAuthorsView(): RecyclerPaginatedView?

        fun showAuthors()

        fun hideAuthors()

        fun cancelAnimations()

        fun disableAuthorSelection()

        fun showEditingState()

        fun setDoneButtonState(enabled: Boolean, successAnimation: Boolean)

        /** The authors row needs nothing when the editor shows, hides or loads. */
        fun onShow() {}

        fun onHide() {}

        fun setRefreshing(loading: Boolean, first: Boolean) {}

        override fun bind(root: View) = bindViews(root)

        override fun unbind() = release()
    }

    interface HeaderPresenter : PostingViewContracts.PostingPresenter, OnAuthorSelectListener {
        val isExpanded: Boolean
        var target: Target?

        fun initPaginator()
        fun reset()
        fun onCreateGroupClick()
        fun onChooseGroupClick()
        fun selectTarget(target: Target?)
        fun setOffset(value: Int)
        fun selectCurrentUser()
        fun selectGroup(group: Group?, selected: Boolean)
        fun toggleExpanded()
        fun collapse()
        fun hide()
        fun onShow()
        fun onHide()
        fun setRefreshing(loading: Boolean)
        fun onGroupsLoaded(groups: VKList<Group>)
        fun onDestroy()
    }
}
