/*
 * Opens in-app screens for parsed links: stories, story masks, playlists, photos, screen names,
 * videos, posts, gifts, chats, board topics, promoted news, articles, help pages and calls. Most
 * methods build an API request, wrap its observable in the default progress handling, report
 * disposal as a DisposableException and, on a result, navigate and notify the optional
 * LinkListener. onFinish follows a screen being opened or a message being shown, onSuccess marks
 * paths where the response gave nothing to open, and onError carries request failures. Requests
 * run asynchronously, so the Boolean result is returned before navigation happens and says only
 * that the link was taken.
 */
package com.vk.common.links

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.text.TextUtils
import com.vk.api.article.GetArticlesByLink
import com.vk.articles.ArticleFragment
import com.vk.common.links.exceptions.DisposableException
import com.vk.core.util.ContextUtils
import com.vk.core.util.ToastUtils
import com.vk.dto.photo.Photo
import com.vk.extensions.parseIntOrZero
import com.vk.extensions.withProgressDefault
import com.vk.music.fragment.MusicFragment
import com.vk.music.fragment.PlaylistFragment
import com.vk.profile.base.BaseProfileFragment
import com.vk.stories.CreateStoryActivity
import com.vk.stories.StoryViewActivity
import com.vk.voip.VoipViewModel
import com.vk.webapp.HelpFragment
import com.vk.webapp.VkPayFragment
import com.vk.webapp.VkUiConnectFragment
import com.vk.webapp.VkUiFragment
import java.util.ArrayList
import org.json.JSONObject
import sova.x.AlertDialogs
import sova.x.GameCardActivity
import sova.x.LinkRedirActivity
import sova.x.NewsEntry
import sova.x.R
import sova.x.TimeUtils
import sova.x.UserProfile
import sova.x.ViewUtils
import sova.api.ApiRequest2
import sova.x.api.board.BoardGetTopics
import sova.x.api.gifts.GiftsResolveLink
import sova.x.api.newsfeed.GetPromotionLists
import sova.api.users.GetUsersAndGroupsMethod
import sova.api.video.VideoGetById
import sova.x.api.wall.GetPostsByIdRequest
import sova.x.attachments.VideoAttachment
import sova.x.auth.AuthSession
import sova.x.data.ApiApplication
import sova.x.data.Friends
import sova.x.data.HtmlGameLauncher
import sova.x.fragments.NewsFragment
import sova.x.fragments.PostViewFragment
import sova.x.fragments.WebViewFragment
import sova.x.fragments.discussions.BoardTopicViewFragment
import sova.x.fragments.gifts.GiftsCatalogFragment
import sova.x.fragments.gifts.ProfileGiftsFragment
import sova.app.fragments.messages.chat.ChatFragment
import sova.x.live.LivePlayerActivity

object LinkOpener2 {
    @JvmStatic
    fun openStory(context: Context, ownerId: String, storyId: String?, isReplies: Boolean) {
        // Owner "12" with story "34" gives "12_34"; a null or empty story id passes just "12",
        // which the viewer receives as the whole story key.
        val storyStr = if (storyId.isNullOrEmpty()) ownerId else "${ownerId}_$storyId"
        context.startActivity(Intent(context, StoryViewActivity::class.java)
                .putExtra("open_story", storyStr)
                .putExtra("open_replies", isReplies))
    }

    @JvmStatic
    fun openStoryMask(context: Context, ownerId: String, maskId: String?) {
        // Same owner_mask joining as openStory; the extras open the story camera on the front
        // lens, with "link_mask" as the source.
        val storyStr = if (maskId.isNullOrEmpty()) ownerId else "${ownerId}_$maskId"
        context.startActivity(Intent(context, CreateStoryActivity::class.java)
                .putExtra("open_mask", storyStr)
                .putExtra("open_from", "link_mask")
                .putExtra("force_front_camera", true))
    }

    @JvmStatic
    fun openPlaylist(context: Context, ownerId: Int, albumId: Int, accessHash: String?) {
        // A non-negative album id opens that playlist with its access key; any negative id, e.g.
        // -1, falls through to the owner's whole music section.
        if (albumId >= 0) {
            PlaylistFragment.Builder(ownerId, albumId).setAccessKey(accessHash).go(context)
            return
        }
        MusicFragment.Builder().setOwnerId(ownerId).go(context)
    }

    @JvmStatic
    fun openPhoto(context: Context, ownerId: String, feed: String?, photoId: String?, linkListener: LinkListener?): Boolean {
        // Photo key follows the owner_photo form, e.g. "5_77"; without a photo id only the owner
        // id is sent.
        val id = if (photoId.isNullOrEmpty()) ownerId else "${ownerId}_$photoId"
        // extended and photo_sizes ask the API for the extra fields and size list that the Photo
        // constructor reads.
        ApiRequest2<JSONObject>("photos.getById").apply {
            addParam("photos", id)
            addParam("extended", 1)
            addParam("photo_sizes", 1)
        }.toObservable()
        .withProgressDefault(context)
        .doOnDispose {
            // Disposing the subscription before a result arrives is reported to the listener as a
            // DisposableException rather than passing silently.
            linkListener?.onError(DisposableException())
        }
        .subscribe({ jsonResp: JSONObject ->
            // Walks down the context wrappers; the result is not used
            var baseContext = context
            while (baseContext !is Activity && baseContext is ContextWrapper) {
                baseContext = baseContext.baseContext
            }

            // Only the first photo of the response is used; getJSONArray and getJSONObject(0)
            // throw if "response" is missing or empty.
            val photo = Photo(jsonResp.getJSONArray("response").getJSONObject(0))
            // The owner profile is fetched so the post view can show an author; if no profile
            // comes back nothing opens and onSuccess is reported instead of onFinish.
            val user = Friends.getUsersBlocking(listOf(photo.ownerId))
            if (!user.isEmpty()) {
                photo.user = user[0]
                val entry = NewsEntry(photo)
                val builder = PostViewFragment.Builder(entry)
                // The feed value is converted with parseIntOrZero and set only when one was
                // passed.
                if (feed != null) builder.setFeedFrom(feed.parseIntOrZero())
                builder.go(context)
                linkListener?.onFinish()
            } else {
                linkListener?.onSuccess()
            }
        }, { t ->
            linkListener?.onError(t)
        })
        return true
    }

    @JvmStatic
    fun openScreenName(context: Context, screenName: String, uri: Uri, ownerId: Int, linkListener: LinkListener?): Boolean {
        // The server-side execute method resolves the screen name together with the full url and
        // owner id and answers with a "type" plus fields that depend on that type.
        ApiRequest2<JSONObject>("execute.resolveScreenName")
            .addParam("func_v", 7)
            .addParam("screen_name", screenName)
            .addParam("url", uri.toString())
            .addParam("owner_id", ownerId)
            .toObservable()
            .withProgressDefault(context)
            .doOnDispose {
                linkListener?.onError(DisposableException())
            }
            .subscribe({
                val res = it.optJSONObject("response")
                // A non-zero ownerId wins; otherwise the response's group_id is negated, so
                // group_id 42 gives -42. Only the WebView branch below reads this value.
                val groupId = if (ownerId != 0) ownerId else -res.optInt("group_id")

                // Each branch opens a screen and calls onFinish, or calls onSuccess when the
                // response lacks what that branch needs.
                when (res.optString("type")) {
                    "user" -> {
                        // Users are opened by positive id, groups by the negated object_id,
                        // matching the sign rule used for groupId.
                        BaseProfileFragment.ProfileArgs(res.getInt("object_id")).go(context)
                        linkListener?.onFinish()
                    }

                    "group" -> {
                        BaseProfileFragment.ProfileArgs(-res.getInt("object_id")).go(context)
                        linkListener?.onFinish()
                    }

                    "community_application", "application" -> {
                        val app = parseApplication(res)
                        if (app != null) {
                            // Games that are not HTML games open a game card; HTML games and other
                            // apps need an embedded_uri carrying a screen_title.
                            if (app.isGame && !app.isHtmlGame) {
                                GameCardActivity.open(context, "direct", "activity", app)
                                linkListener?.onFinish()
                            } else if (res.has("embedded_uri") && res.getJSONObject("embedded_uri").has("screen_title")) {
                                val embeddedUri = res.getJSONObject("embedded_uri")
                                val screenTitle = embeddedUri.getString("screen_title")
                                // Only screen_title was checked above, so a missing original_url
                                // or view_url throws here.
                                val originalUrl = embeddedUri.getString("original_url")
                                val redirectUrl = embeddedUri.getString("view_url")
                                val gid = app.groupId

                                val requestUri = uri.toString()

                                val fromGroup = app.isHtmlGame
                                val originalUrlBuilder = Uri.parse(originalUrl).buildUpon()
                                val redirectUrlBuilder = Uri.parse(redirectUrl).buildUpon()
                                val requestUriBuilder = Uri.parse(requestUri)
                                val names = requestUriBuilder.queryParameterNames
                                // queryParameterNames is a set, so a repeated name is copied once,
                                // with its first value only. For example, ?ref=a&ref=b#x adds
                                // ref=a and the fragment x to both urls.
                                for (name in names) {
                                    val value = requestUriBuilder.getQueryParameter(name)
                                    originalUrlBuilder.appendQueryParameter(name, value)
                                    redirectUrlBuilder.appendQueryParameter(name, value)
                                }
                                // The fragment replaces any fragment the server urls had.
                                originalUrlBuilder.encodedFragment(requestUriBuilder.encodedFragment)
                                redirectUrlBuilder.encodedFragment(requestUriBuilder.encodedFragment)
                                // The page opened is the view url; the original url is the redirect url
                                val viewUrlLocal = redirectUrlBuilder.build().toString()
                                val redirectUrlLocal = originalUrlBuilder.build().toString()
                                // HTML games go to the game launcher with the app's own group id;
                                // other apps open an in-app WebView that uses groupId from the
                                // screen-name owner or response.
                                if (fromGroup) {
                                    HtmlGameLauncher.launch(context, null, viewUrlLocal, redirectUrlLocal, screenTitle, app.id, gid, "direct", "activity")
                                } else {
                                    // app.id != 0 turns on both app mode and the internal flag, so
                                    // an app id of 0 opens a plain page.
                                    val activityIntent = WebViewFragment.WebViewBuilder(viewUrlLocal).setRedirectUrl(redirectUrlLocal).setTitle(screenTitle).setApp(app.id != 0).setGroupId(groupId).setAppId(app.id).setTheme(R.style.WhiteTheme).disableShare().disableMenu().inApp().setInternal(app.id != 0)
                                    activityIntent.go(context)
                                }
                                linkListener?.onFinish()
                            } else {
                                linkListener?.onSuccess()
                            }
                        } else {
                            linkListener?.onSuccess()
                        }
                    }

                    "vk_app", "internal_vkui" -> {
                        val app = parseApplication(res)
                        if (app != null) {
                            // extractViewUrl may return null; vk_app links need a view url,
                            // otherwise onSuccess is reported.
                            var viewUrl = extractViewUrl(res)
                            if (res.getString("type") == "vk_app") {
                                if (viewUrl != null) {
                                    VkUiConnectFragment.VkUiConnectBuilder(app, viewUrl).go(context)
                                    linkListener?.onFinish()
                                } else {
                                    linkListener?.onSuccess()
                                }
                            } else {
                                // For the app id compared here, when the session has VK Pay, the
                                // pay screen opens even if viewUrl is null; other internal apps
                                // need a view url.
                                if (app.id == 6217559 && AuthSession.get().hasVkPay()) {
                                    VkPayFragment.VkPayArgs(viewUrl).go(context)
                                    linkListener?.onFinish()
                                } else if (viewUrl != null) {
                                    VkUiFragment.Builder(viewUrl).go(context)
                                    linkListener?.onFinish()
                                } else {
                                    linkListener?.onSuccess()
                                }
                            }
                        } else {
                            linkListener?.onSuccess()
                        }
                    }

                    else -> {
                        // Unknown types are handed back through onSuccess; the labelled return
                        // ends only this lambda.
                        linkListener?.onSuccess()
                        return@subscribe
                    }
                }
            }, {
                linkListener?.onError(it)
            })
        return true
    }

    @JvmStatic
    fun parseApplication(obj: JSONObject): ApiApplication? {
        // Returns null when the response has no "object", which makes both application branches
        // report onSuccess.
        if (obj.has("object")) {
            return ApiApplication(obj.getJSONObject("object"))
        }
        return null
    }

    @JvmStatic
    fun extractViewUrl(obj: JSONObject): String? {
        // optJSONObject and optString give null when the key is absent, so a missing embedded_uri
        // or view_url gives null.
        val viewUrl = obj.optJSONObject("embedded_uri")?.optString("view_url", null)

        return if (viewUrl == null || viewUrl.startsWith("https://") || viewUrl.startsWith("http://")) {
            viewUrl
        } else {
            "https://" + viewUrl
        }
    }

    @JvmStatic
    fun openVideo(context: Context, ownerId: Int, videoId: Int, feed: String, feedFrom: String?, accessKey: String, linkListener: LinkListener?): Boolean {
        // The feed string goes to the request as its referrer, while feedFrom is only used when
        // opening the post view.
        VideoGetById(ownerId, videoId, accessKey).setReferrer(feed).toObservable()
                .withProgressDefault(context)
                .doOnDispose {
                    linkListener?.onError(DisposableException())
                }
                .subscribe({
                    // Live videos open the live player with the video passed as a Parcelable;
                    // others are wrapped as a post and shown in the post view.
                    if (it.isLive()) {
                        context.startActivity(Intent(context, LivePlayerActivity::class.java).putExtra("file", it as Parcelable))
                    } else {
                        val post = PostViewFragment.Builder(VideoAttachment.convertToPost(it))
                        if (feedFrom != null) post.setFeedFrom(feedFrom.parseIntOrZero())
                        post.go(context)
                    }
                    linkListener?.onFinish()
                }, {
                    linkListener?.onError(it)
                })
        return true
    }

    @JvmStatic
    fun openPostById(context: Context, postId: String, feedFrom: String?, linkListener: LinkListener?): Boolean {
        // The post id is sent as-is in a one-element array.
        GetPostsByIdRequest(arrayOf(postId)).toObservable()
                .withProgressDefault(context)
                .doOnDispose {
                    linkListener?.onError(DisposableException())
                }
                .subscribe({
                    // An empty result shows a toast and still ends with onFinish, not onError.
                    if (it.isEmpty()) {
                        ContextUtils.showShortToastRes(context, R.string.post_not_found)
                    } else {
                        if (feedFrom != null) {
                            PostViewFragment.Builder(it[0]).setFeedFrom(feedFrom.parseIntOrZero()).go(context)
                        } else {
                            PostViewFragment.Builder(it[0]).go(context)
                        }
                    }
                    linkListener?.onFinish()
                }, {
                    linkListener?.onError(it)
                })
        return true
    }

    @JvmStatic
    fun openPostByOwner(context: Context, ownerId: Int, postId: Int, hash: String?, feedFrom: Int?, linkListener: LinkListener?): Boolean {
        @Suppress("NAME_SHADOWING")
        val hash = if (hash.isNullOrBlank()) "${ownerId}_$postId" else "${ownerId}_${postId}_$hash"
        val feedFromValue = feedFrom ?: 0
        GetPostsByIdRequest(arrayOf(hash)).toObservable()
                .withProgressDefault(context)
                .doOnDispose {
                    linkListener?.onError(DisposableException())
                }
                .subscribe({
                    if (it.isEmpty()) {
                        ContextUtils.showShortToastRes(context, R.string.post_not_found)
                    } else {
                        when {
                            // feedFromValue is set only when feedFrom was given; its default of 0
                            // is not applied in the else branch.
                            feedFrom != null -> PostViewFragment.Builder(it[0]).setFeedFrom(feedFromValue).go(context)
                            else -> PostViewFragment.Builder(it[0]).go(context)
                        }
                    }
                    linkListener?.onFinish()
                }, {
                    linkListener?.onError(it)
                })
        return true
    }

    @JvmStatic
    fun openGiftsUser(context: Context, path: String, linkListener: LinkListener?): Boolean {
        GiftsResolveLink(path).toObservable()
                .withProgressDefault(context)
                .doOnDispose {
                    linkListener?.onError(DisposableException())
                }
                .subscribe({
                    // When gifts are hidden, a dialog is shown and onFinish is delayed until it is
                    // cancelled; the OK button cancels it, so both closing paths reach the
                    // listener.
                    if (!it.canSeeGifts) {
                        AlertDialogs.AlertDialogBuilder(context)
                                .setMessage(R.string.gifts_privacy_error)
                                .setPositiveButton(R.string.ok) { dialog, _ -> dialog.cancel() }
                                .setOnCancelListener {
                                    linkListener?.onFinish()
                                }
                                .show()
                        return@subscribe
                    }
                    ProfileGiftsFragment.Builder().setUser(it).setTitle(it.firstNameGen).go(context)
                    linkListener?.onFinish()
                }, {
                    linkListener?.onError(it)
                })
        return true
    }

    @JvmStatic
    fun openGiftsCatalog(context: Context, ownerId: Int, linkListener: LinkListener?, from: String = "link"): Boolean {
        // Links opened through LinkRedirActivity always report "internal_notification" as the
        // source, overriding from.
        val source = if (context is LinkRedirActivity) {
            "internal_notification"
        } else {
            from
        }

        // Unlike the other loaders, this has no progress wrapper, disposal or error callback; the
        // listener hears only from onLoaded.
        Friends.getUsers(listOf(ownerId), object : Friends.UserListCallback {
            override fun onLoaded(list: ArrayList<UserProfile>) {
                // The fragment and toast are posted to the UI thread because the callback does not
                // say which thread it runs on.
                ViewUtils.runOnUiThread {
                    // Only the first loaded profile is used; an empty list shows a generic error
                    // toast but still reports onFinish.
                    if (list.size > 0) {
                        GiftsCatalogFragment.open(context, list[0], source)
                    } else {
                        ContextUtils.showShortToastRes(context, R.string.error)
                    }
                    linkListener?.onFinish()
                }
            }
        })

        return true
    }

    @JvmStatic
    fun openChat(context: Context, chatId: Int, needContent: Boolean, contentOwnerId: Int = 0, noWrite: String? = "", text: String? = "", refReferralId: String? = null, refReferrer: String? = null, linkListener: LinkListener?): Boolean {
        // The chat screen reads the peer, the text to put in the write bar and the ref pair;
        // needContent, contentOwnerId and noWrite have no counterpart there.
        val builder = ChatFragment.Builder().withPeerId(chatId).withText(text).withRef(refReferralId).withRefSource(refReferrer)
        // The chat opens at once with no request, so onFinish is reported straight away.
        builder.go(context)
        linkListener?.onFinish()
        return true
    }

    @JvmStatic
    fun openBoardTopic(context: Context, groupId: Int, topicId: Int, commentId: Int, linkListener: LinkListener?): Boolean {
        BoardGetTopics(groupId, topicId).toObservable()
                .withProgressDefault(context)
                .doOnDispose {
                    linkListener?.onError(DisposableException())
                }
                .subscribe({
                    // A null or empty topic list opens nothing but still reports onFinish.
                    if (it.topics != null) {
                        val topic = it.topics.firstOrNull()
                        if (topic != null) {
                            // The lowest bit of the topic flags sets the closed state, and
                            // commentId is passed on for the view to use.
                            BoardTopicViewFragment.Builder(topicId, groupId, topic.title).setCommentId(commentId).setClosed(topic.flags and 1 > 0).go(context)
                        }
                    }
                    linkListener?.onFinish()
                }, {
                    linkListener?.onError(it)
                })
        return true
    }

    @JvmStatic
    fun openNewsfeedPromotion(context: Context, teaserId: String, linkListener: LinkListener?): Boolean {
        GetPromotionLists().toObservable()
                .withProgressDefault(context)
                .doOnDispose {
                    linkListener?.onError(DisposableException())
                }
                .subscribe({
                    val builder = NewsFragment.Builder()
                    // pos counts only visible items before the matching teaser. For example, with
                    // [A visible, B hidden, C], teaser C gives pos 1 and a position of -11.
                    var pos = 0
                    for (item in it) {
                        if (TextUtils.equals(teaserId, item.id)) {
                            // If the id appears more than once, the last match overwrites the
                            // earlier settings; if it never matches, plain news opens.
                            builder.setTeaserId(teaserId).setPosition(-10 - pos)
                        }
                        if (!item.hidden) ++pos
                    }
                    builder.go(context)
                    linkListener?.onFinish()
                }, {
                    // A failed promotion request still opens plain news and reports onFinish
                    // instead of onError.
                    NewsFragment.Builder().go(context)
                    linkListener?.onFinish()
                })
        return true
    }

    @JvmStatic
    fun openArticle(context: Context, link: String, linkListener: LinkListener?): Boolean {
        GetArticlesByLink(link).toObservable()
                .map { it[0] }
                .withProgressDefault(context)
                .doOnDispose {
                    linkListener?.onError(DisposableException())
                }
                .subscribe({
                    // An article that fits none of these states shows nothing but still reports
                    // onFinish.
                    if (it.isAvailable()) {
                        ArticleFragment.open(context, it, false)
                    } else if (it.isProtected()) {
                        ToastUtils.showToast(R.string.article_protected)
                    } else if (it.isBanned()) {
                        ToastUtils.showToast(R.string.article_banned)
                    } else if (it.isDeleted()) {
                        ToastUtils.showToast(R.string.article_deleted)
                    }
                    linkListener?.onFinish()
                }, {
                    linkListener?.onError(it)
                })
        return true
    }

    @JvmStatic
    fun openHelp(context: Context, uri: Uri, archive: Boolean): Boolean {
        // Archive links get act=new added before the support page opens; other links are passed
        // unchanged.
        if (!archive) {
            HelpFragment.launchSupport(context, null, null, uri.toString())
        } else {
            val path = uri.buildUpon()
            path.appendQueryParameter("act", "new")
            HelpFragment.launchSupport(context, null, null, path.toString())
        }
        return true
    }

    @JvmStatic
    fun openUserCall(context: Context, userId: Int, linkParams: String, linkListener: LinkListener?): Boolean {
        // A non-positive user id is turned down synchronously with onSuccess and false, the only
        // path in this object that returns false.
        if (userId <= 0) {
            linkListener?.onSuccess()
           return false
        } else {
            GetUsersAndGroupsMethod(listOf(userId), Friends.getCaseSuffix(0)).toObservable()
                    .withProgressDefault(context)
                    .doOnDispose {
                        linkListener?.onError(DisposableException())
                    }
                    .subscribe({
                        if (it.size > 0) {
                            val user = it[0]
                            // The call starts with the first returned user and the raw link
                            // parameters; an empty result falls back to onSuccess.
                            VoipViewModel.startCall(user, linkParams)
                            linkListener?.onFinish()
                        } else {
                            linkListener?.onSuccess()
                        }
                    }, {
                        linkListener?.onError(it)
                    })
        }
        return true
    }
}
