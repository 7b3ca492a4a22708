package com.vk.newsfeed.posting

/**
 * Posting view driven by the main presenter. It adds progress indicator control.
 */
interface PostingScreen: PostingViewContracts.PostingView<PostingContract.PostingPresenterContract> {

    fun showProgress()

    fun setProgressVisible(visible: Boolean)

    fun hideProgress()
}
