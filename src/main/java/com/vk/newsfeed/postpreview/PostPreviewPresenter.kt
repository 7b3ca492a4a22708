/*
 * Drives the app post preview screen. init reads the app id and query from the arguments and loads
 * a PostPreview, switching the view from progress to content or to an error. A successful load is
 * kept in info and enables publishing. onPublishClick sends a WallPost carrying the same query
 * parameters plus app_id, then finishes with the new post's id; on failure it re-enables
 * publishing and shows the API error or a generic one. Both requests are registered through
 * view.addDisposable.
 */
package com.vk.newsfeed.postpreview

import android.os.Bundle
import android.text.TextUtils
import com.vk.api.misc.PostPreview
import com.vk.api.misc.WallPost
import com.vk.dto.newsfeed.PostPreviewInfo
import sova.api.APIException
import sova.app.ui.posts.FeedItem
import sova.app.ui.posts.PostHeaderItem
import sova.app.ui.posts.PostTextItem

/**
 * Loads the preview of the post an app asks to publish (its app id and the post's query), shows it,
 * and publishes it through execute.wallPost with the same parameters.
 */
class PostPreviewPresenter(private val view: PostPreviewContract.PostPreviewView) : PostPreviewContract.Presenter {
    private var appId = 0
    private var query: String? = null
    private var info: PostPreviewInfo? = null

    override fun init(args: Bundle) {
        appId = args.getInt(ARG_APP_ID)
        query = args.getString(ARG_QUERY)
        load()
    }

    /**
     * Publishing is disabled here and re-enabled only after this load succeeds. A retry after an
     * error therefore starts from the same locked state.
     */
    private fun load() {
        view.setErrorVisible(false)
        view.setContentVisible(false)
        view.setPublishEnabled(false)
        view.setProgressVisible(true)
        view.addDisposable(PostPreview(appId, query).toUiObservable().subscribe({ loaded ->
            val result = loaded!!
            info = result
            view.setProgressVisible(false)
            view.setContentVisible(true)
            // A negative owner id marks a community owner; the check is passed as the header's
            // last flag.
            view.showHeader(result.owner?.name ?: "", result.appIcon(view.getAppAvatarSize()), result.post.ownerId < 0)
            result.userPhoto?.let { view.loadUserAvatar(it) }
            val items = ArrayList<FeedItem>()
            items.add(PostHeaderItem(result.post))
            // The text row is added only for non-empty text, so a post without text shows just its
            // header item.
            if (!TextUtils.isEmpty(result.post.text)) {
                items.add(PostTextItem(result.post.postId, result.post.type, result.post.parseText(result.post.text, true), result.post.text, false, false, null, false))
            }
            view.showItems(items)
            view.setPublishEnabled(true)
        }, {
            view.setProgressVisible(false)
            view.setErrorVisible(true)
        }))
    }

    override fun onRetryClick() {
        load()
    }

    override fun onCloseClick() {
        view.finishWithResult(null, null)
    }

    override fun onPublishClick() {
        // Nothing is published until a preview has loaded.
        if (info == null) return
        view.setPublishEnabled(false)
        val request = WallPost(null).addUriParams(query).param("app_id", appId)
        view.addDisposable(view.wrapProgress(request).toUiObservable().subscribe({ entry ->
            view.finishWithPostId((entry as sova.x.NewsEntry).postId)
        }, { e ->
            view.setPublishEnabled(true)
            if (e is APIException) view.showApiError(e.code, e.descr) else view.showError()
        }))
    }

    companion object {
        const val ARG_APP_ID = "app_id"
        const val ARG_QUERY = "query"
    }
}
