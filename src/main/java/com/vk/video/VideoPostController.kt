/*
 * Drives the actions a video screen offers (adding, removing, liking, sharing, reporting and
 * following the owner) and keeps the video and its post form in step. Most requests update the
 * held VideoFile on success and then call onVideoChanged on every registered listener, so views
 * redraw from the controller's state. A receiver registered in the constructor applies like,
 * repost and comment counts broadcast for the same post, and it re-queries the added state when a
 * move is announced. Callers must call unregisterReceivers when done. The inProgress flag keeps
 * add and remove requests from overlapping.
 */
package com.vk.video

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.SystemClock
import android.support.v4.content.LocalBroadcastManager
import android.widget.Toast
import com.vk.common.subscribe.LivePresenter2
import com.vk.core.util.ContextUtils
import com.vk.core.util.ToastUtils
import com.vk.navigation.NavigatorProvider
import com.vk.sharing.Sharing
import com.vk.sharing.action.ActionsInfoFactory
import com.vk.sharing.attachment.AttachmentInfoFactory
import sova.x.NewsEntry
import sova.x.R
import sova.x.ReportContentActivity
import sova.api.ApiRequest2
import sova.api.VideoFile
import sova.api.execute.ReportContentRequest
import sova.x.api.friends.FriendsDelete
import sova.api.groups.JoinGroup
import sova.api.groups.LeaveGroup
import sova.api.video.AddVideoMethod
import sova.api.video.DeleteVideoMethod
import sova.api.video.IsVideoAddedRequest
import sova.x.attachments.VideoAttachment
import sova.x.auth.AuthSession
import sova.x.data.FileSizeUtils
import sova.x.data.Friends
import sova.x.fragments.PostViewFragment

@Suppress("UNCHECKED_CAST")
class VideoPostController(
    context: Context,
    video: VideoFile,
    private val source: String
) {
    /**
     * Replaced only through updateVideo; the receiver and the request callbacks change this
     * object's fields in place.
     */
    var video: VideoFile = video
        private set

    /**
     * Post form of the video, used for liking and for opening the post; rebuilt whenever
     * updateVideo swaps the video.
     */
    var entry: NewsEntry = VideoAttachment.convertToPost(video)

    /**
     * Null until updateVideo sees a freshly loaded video, then fixed to the opposite of its
     * subscribed flag and never set again.
     */
    var subscriptionSnapshot: Boolean? = null
        private set

    /**
     * Set before an add or delete request starts and cleared when it ends, so a second tap while a
     * request is running is ignored.
     */
    private var inProgress = false

    val listeners = arrayListOf<VideoListener>()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            // Reads the property once so every check below uses the same VideoFile.
            val video = video
            // The post id extra is matched against the video id, so only broadcasts about this
            // video's post are applied.
            if ("com.vkontakte.android.POST_UPDATED" == action &&
                video.ownerId == intent.getIntExtra("owner_id", 0) &&
                video.videoId == intent.getIntExtra("post_id", 0)) {

                var updated = false
                val liked = intent.getBooleanExtra("liked", false)
                // The hasExtra check is needed because a missing extra reads as false and would
                // look like an unlike. Example: liked false with 10 likes, then a broadcast with
                // liked true, gives 11 likes.
                if (intent.hasExtra("liked") && liked != video.liked) {
                    video.liked = liked
                    video.likes += if (video.liked) 1 else -1
                    entry.numLikes = video.likes
                    // Keeps flag 8 of the entry equal to the liked state.
                    entry.setFlag(8, video.liked)
                    updated = true
                }

                val reposts = intent.getIntExtra("retweets", 0)
                if (intent.hasExtra("retweets") && reposts != video.reposts) {
                    video.reposts = reposts
                    // The reposted state is taken from the broadcast only when the count has
                    // changed.
                    video.reposted = intent.getBooleanExtra("retweeted", false)
                    updated = true
                }

                val comments = intent.getIntExtra("comments", 0)
                // A zero count is ignored, so a broadcast can never reset comments to zero.
                if (intent.hasExtra("comments") && comments > 0 && comments != video.comments) {
                    video.comments = comments
                    updated = true
                }

                // Listeners get one notification however many counts changed, and none if nothing
                // changed.
                if (updated) {
                    for (view in listeners) {
                        view.onVideoChanged(video)
                    }
                }
            } else if ("sova.x.VIDEO_MOVED" == action) {
                // A move can change whether the video is still in the user's list, so the added
                // state is fetched again.
                refreshVideo(context)
            }
        }
    }

    init {
        // The post update broadcast is system-wide and is accepted only from senders holding the
        // access permission; the move event comes through the in-process local broadcast manager.
        context.registerReceiver(receiver, IntentFilter("com.vkontakte.android.POST_UPDATED"),
                "sova.x.permission.ACCESS_DATA", null)
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, IntentFilter("sova.x.VIDEO_MOVED"))
    }

    // The argument is ignored: the flag is always reset
    fun setInProgress(value: Boolean) {
        this.inProgress = false
    }

    fun updateVideo(video: VideoFile) {
        this.video = video
        entry = VideoAttachment.convertToPost(video)

        // The snapshot is taken only once, and only within 30 seconds of loading. Example: a video
        // loaded at 100000 ms of uptime and updated at 120000 ms gives 20000, which is under
        // 30000, so subscribed false records true.
        if (SystemClock.elapsedRealtime() - video.loadTime < 30000 && subscriptionSnapshot == null) {
            subscriptionSnapshot = !video.subscribed
            // Listeners are notified only when the snapshot is taken, not on every update.
            for (view in listeners) {
                view.onVideoChanged(video)
            }
        }
    }

    fun unregisterReceivers(context: Context) {
        // Both registrations share one receiver. An exception from either one, such as
        // unregistering twice, is swallowed, and if the first call throws, the second is skipped.
        try {
            context.unregisterReceiver(receiver)
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        } catch (ignore: Exception) { }
    }

    fun addListener(listener: VideoListener): Boolean {
        // Duplicates are allowed, so a listener added twice is notified twice.
        return listeners.add(listener)
    }

    fun addVideo(context: Context) {
        // Does nothing when the video is already added, is restricted, or another add or delete is
        // running.
        if (!video.added && !VideoAttachment.isRestricted(video) && !inProgress) {
            // Listeners are notified before the request starts, and again when it finishes either
            // way.
            for (view in listeners) {
                view.onVideoChanged(video)
            }
            inProgress = true
            AddVideoMethod(video.ownerId, video.videoId)
                    .toObservable()
                    .subscribe(object : ApiErrorObserver<Any>(context) {
                override fun onSuccess(t: Any) {
                    // Any nonzero numeric result counts as added, so 0 leaves added false.
                    video.added = (t as Number).toInt() != 0
                    setInProgress(false)
                    for (view in listeners) {
                        view.onVideoChanged(video)
                    }
                    ToastUtils.showToast(context.getString(R.string.video_added, video.title))
                }

                override fun onError(t: Throwable) {
                    // The base observer handles the error first; then the flag is cleared and
                    // listeners redraw.
                    super.onError(t)
                    setInProgress(false)
                    for (view in listeners) {
                        view.onVideoChanged(video)
                    }
                }
            })
        }
    }

    fun removeVideo(context: Context) {
        if (!VideoAttachment.isRestricted(video) && !inProgress) {
            if (video.added && !VideoAttachment.isRestricted(video) && !inProgress) {
                for (view in listeners) {
                    view.onVideoChanged(video)
                }
                inProgress = true
                // The deletion is scoped to the current session's user id.
                DeleteVideoMethod(video.ownerId, video.videoId, AuthSession.current().uid)
                        .toObservable()
                        .subscribe(object : ApiErrorObserver<Any>(context) {
                    override fun onSuccess(t: Any) {
                        // The result must be a Boolean; its value is not used.
                        t as Boolean
                        // The added state is re-queried instead of being set to false here, so
                        // listeners notified just below still see the old flag until that query's
                        // callback updates it.
                        refreshVideo(context)
                        for (view in listeners) {
                            view.onVideoChanged(video)
                        }
                        setInProgress(false)
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                        setInProgress(false)
                        for (view in listeners) {
                            view.onVideoChanged(video)
                        }
                    }
                })
            }
        }
    }

    fun toggleLike(context: Context) {
        // Requests the opposite of the current liked state through the post entry; nothing here
        // changes video.liked directly.
        FileSizeUtils.like(entry, !video.liked, context, null)
    }

    /**
     * Returns false without navigating when the current fragment already shows a post whose entry
     * equals this one, so the same post is not opened on top of itself.
     */
    fun openPost(context: Context): Boolean {
        val activity = ContextUtils.findActivityOrNull(context)
        if (activity != null) {
            // The check applies only to an activity that provides a navigator; otherwise the post
            // is always opened.
            val navigatorActivity = if (activity is NavigatorProvider) activity else null
            if (navigatorActivity != null) {
                val fragment = navigatorActivity.getNavigator().getCurrentFragment()
                if (fragment is PostViewFragment
                    && fragment.arguments?.get("entry") == entry) {
                    return false
                }
            }
        }
        val i = PostViewFragment.Builder(entry)
                .setReferrer(source)
                .scrollToComments()
                .createIntent(context)
        // The extra carries the video's string form.
        i.putExtra("from_video", video.toString())
        context.startActivity(i)
        return true
    }

    fun shareVideo(context: Context) {
        Sharing.from(context)
                .withAttachment(AttachmentInfoFactory.fromVideo(video))
                .withActions(ActionsInfoFactory.forVideo(video))
                .share()
    }

    fun copyLink(context: Context) {
        val link = "https://vk.com/video${video.ownerId}_${video.videoId}"
        val clipboard = context.getSystemService("clipboard") as ClipboardManager
        // The link also serves as the clip label.
        clipboard.primaryClip = ClipData.newPlainText(link, link)

        Toast.makeText(context, R.string.link_copied, Toast.LENGTH_SHORT).show()
    }

    fun openInBrowser(activity: Activity) {
        val link = "https://vk.com/video${video.ownerId}_${video.videoId}"
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(i)
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    fun reportVideo(context: Context, reason: Int) {
        // reason must be a valid index into REASONS, or the lookup throws before any request is
        // sent.
        val reportReason = ReportContentActivity.REASONS[reason]

        ReportContentRequest(video.ownerId, video.videoId, "video", source, reportReason, null)
                .toObservable()
                .subscribe(ReportSentCallback(context, context))

        // Listeners are dismissed at once, without waiting for the report result.
        for (view in listeners) {
            view.dismiss()
        }
    }

    fun subscribeToOwner(context: Context) {
        // Positive owner ids take the subscribe request. Zero and negative ids take the group
        // branch, which uses the absolute value; for example, -123 joins group 123.
        if (video.ownerId > 0) {
            LivePresenter2.createSubscribeRequest(video.ownerId, null)
                    .toObservable()
                    .subscribe(object : ApiErrorObserver<Any>(context) {
                override fun onSuccess(t: Any) {
                    // The numeric state is mapped through resolveMenuAction and broadcast as a
                    // friend status change before the local flag is set.
                    val state = (t as Number).toInt()
                    Friends.sendFriendStatusChanged(video.ownerId, LivePresenter2.resolveMenuAction(state))

                    video.subscribed = true
                    for (view in listeners) {
                        view.onVideoChanged(video)
                    }

                    ToastUtils.showToast(context.getString(R.string.video_owner_subscribed, video.ownerName))
                }

                override fun onError(e: Throwable) {
                    // Every failure on this branch shows the access error.
                    ToastUtils.showToast(R.string.err_access)
                }
            })
        } else {
            JoinGroup
                    .create(Math.abs(video.ownerId), false)
                    .toObservable()
                    .subscribe(object : ApiErrorObserver<Any>(context) {
                override fun onSuccess(t: Any) {
                    t as Boolean

                    video.subscribed = true
                    for (view in listeners) {
                        view.onVideoChanged(video)
                    }

                    ToastUtils.showToast(context.getString(R.string.video_owner_subscribed, video.ownerName))
                }

                override fun onError(e: Throwable) {
                    // API errors show the access message; any other failure shows the generic
                    // error text.
                    val err = if (e is ApiRequest2.ApiError) R.string.err_access else R.string.err_text
                    ToastUtils.showToast(err)
                }
            })
        }
    }

    fun unsubscribeFromOwner(context: Context) {
        if (video.ownerId > 0) {
            // Removes the owner through the friends delete request. The numeric result is only
            // cast, and the local friends list is updated on success.
            FriendsDelete(video.ownerId)
                    .toObservable()
                    .subscribe(object : ApiErrorObserver<Any>(context) {
                override fun onSuccess(t: Any) {
                    (t as Number).toInt()
                    Friends.removeFriend(video.ownerId)

                    video.subscribed = false
                    for (view in listeners) {
                        view.onVideoChanged(video)
                    }
                }

                override fun onError(e: Throwable) {
                    ToastUtils.showToast(R.string.err_text)
                }
            })
        } else {
            // Groups are left using the absolute owner id.
            LeaveGroup(Math.abs(video.ownerId)).toObservable().subscribe(object : ApiErrorObserver<Any>(context) {
                override fun onSuccess(t: Any) {
                    t as Boolean

                    video.subscribed = false
                    for (view in listeners) {
                        view.onVideoChanged(video)
                    }
                }

                override fun onError(e: Throwable) {
                    ToastUtils.showToast(R.string.err_text)
                }
            })
        }
    }

    /**
     * Runs asynchronously; VideoRefreshCallback writes the returned Boolean into video.added and
     * notifies listeners, and it ignores errors.
     */
    private fun refreshVideo(context: Context) {
        IsVideoAddedRequest(AuthSession.current().uid, video.ownerId, video.videoId)
                .toObservable()
                .subscribe(VideoRefreshCallback(this, context, context))
    }

    /**
     * Implemented by views that show the video: onVideoChanged receives the current video after
     * each change, and dismiss is called once a report request is issued.
     */
    interface VideoListener {
        fun onVideoChanged(video: VideoFile)
        fun dismiss()
    }
}
