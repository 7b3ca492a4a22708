/*
 * Defines the two sides of the post preview screen. The view controls visibility, the header, the
 * list, the publish button and how the screen closes. The presenter gets the fragment arguments
 * once through init, then receives the retry, close and publish clicks.
 */
package com.vk.newsfeed.postpreview

import android.os.Bundle
import io.reactivex.disposables.Disposable
import sova.api.ApiRequest2
import sova.app.ui.posts.FeedItem

interface PostPreviewContract {

    interface PostPreviewView {
        fun addDisposable(disposable: Disposable)

        fun setProgressVisible(isVisible: Boolean)
        fun setContentVisible(isVisible: Boolean)
        fun setErrorVisible(isVisible: Boolean)

        fun showApiError(code: Int, message: String?)

        /**
         * Returns a request that shows a progress indicator tied to the view's activity.
         */
        fun wrapProgress(request: ApiRequest2<*>): ApiRequest2<*>
        fun showHeader(name: String, avatar: String, isCommunity: Boolean)
        fun loadUserAvatar(url: String)

        fun showItems(items: List<FeedItem>)

        fun setPublishEnabled(isEnabled: Boolean)
        /**
         * In the fragment, passing null for both values cancels; any other pair is returned as an
         * error result.
         */
        fun finishWithResult(errorCode: Int?, text: String?)
        fun finishWithPostId(postId: Int)

        /**
         * Pixel size for the header avatar, or 0 when the view has no activity.
         */
        fun getAppAvatarSize(): Int
        fun showError()
    }

    interface Presenter {
        fun init(args: Bundle)

        fun onRetryClick()
        fun onCloseClick()
        fun onPublishClick()
    }
}
