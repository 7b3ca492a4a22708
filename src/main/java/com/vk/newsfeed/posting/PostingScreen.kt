package com.vk.newsfeed.posting

import android.view.View

/**
 * Posting view driven by the main presenter: the bottom panel with the attach buttons and the more menu.
 */
interface PostingScreen: PostingViewContracts.PostingView<PostingContract.PostingPresenterContract> {

    fun bindViews(view: View)

    fun releaseViews()

    fun removePlaceMenuItem()

    fun removePollMenuItem()

    fun updateMentionMargin(hasSettings: Boolean)

    override fun bind(root: View) = bindViews(root)

    override fun unbind() = releaseViews()
}
