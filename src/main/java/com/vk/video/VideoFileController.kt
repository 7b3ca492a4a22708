/*
 * Holds one VideoFile and carries out user actions on it: album add and remove, like toggle, owner
 * subscribe and unsubscribe, sharing, link copy, reporting and navigation. Network actions
 * subscribe to API observables, and their callbacks change the shared video in place and then call
 * every VideoChangeListener. The requestPending flag lets only one album request run at a time.
 * Receiver re-checks album membership when the move broadcast arrives, and newsEntryListener
 * merges like, repost and comment changes from newsfeed events. registerMoveReceiver should be
 * paired with unregisterMoveReceiver, which also clears the listeners and removes the newsfeed
 * listener that init registered.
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
import android.text.TextUtils
import android.widget.Toast

import com.vk.api.friends.FriendsDelete
import com.vk.attachpicker.events.EventListener
import com.vk.common.friends.FriendsHelper
import com.vk.core.util.ContextUtils
import com.vk.core.util.ToastUtils
import com.vk.dto.common.VideoFile
import com.vk.dto.newsfeed.entries.NewsEntry
import com.vk.dto.newsfeed.entries.Videos
import com.vk.im.api.exceptions.VKApiExecutionException
import com.vk.navigation.NavigationHost
import com.vk.newsfeed.controllers.LikesController
import com.vk.newsfeed.controllers.NewsfeedController
import com.vk.profile.ui.ProfileFragment
import com.vk.sharing.Sharing
import com.vk.sharing.action.SharingActions
import com.vk.sharing.attachment.AttachmentInfos
import com.vk.video.view.VideoView

import java.lang.ref.WeakReference

import sova.x.R
import sova.x.ReportContentActivity
import sova.x.api.execute.ReportContent
import sova.x.api.groups.GroupsLeave
import sova.x.api.video.VideoAdd
import sova.x.api.video.VideoCheckAdded
import sova.x.api.video.VideoRemoveFromAlbums
import sova.x.attachments.VideoAttachment
import sova.x.auth.Accounts
import sova.x.cache.CacheInfo
import sova.x.data.Friends
import sova.x.data.Groups
import sova.x.fragments.PostViewFragment

/**
 * referrer is passed on to the opened post, the owner profile and the report call.
 */
class VideoFileController(video: VideoFile, private val referrer: String) {

    /**
     * Replaced only through updateVideo; every other method changes fields of this same object, so
     * listeners receive the shared instance.
     */
    var video: VideoFile = video
        private set

    /**
     * An equal listener added twice is kept once, and addListener then returns false.
     */
    val listeners = HashSet<VideoChangeListener>()
    /**
     * Filled once in init: -2 first when it applies, then numbers from 8 down to 2, each added
     * only when its condition holds.
     */
    val reportReasons = ArrayList<Int>()

    /**
     * The receiver reaches the controller only through a weak reference, so a registration that is
     * still active does not keep the controller reachable.
     */
    private val receiver = Receiver(WeakReference(this))
    /**
     * True while an album add or remove request is running; both album methods do nothing while it
     * is set, and each of their callbacks clears it.
     */
    private var requestPending = false

    /**
     * Handles only event id 102, the id it is registered for in init, and merges the entry into
     * video through applyUpdatedVideo.
     */
    private val newsEntryListener = object : EventListener<NewsEntry> {
        override fun onEvent(eventId: Int, arg: Int, data: NewsEntry?) {
            if (eventId == 102) {
                applyUpdatedVideo(this@VideoFileController, data)
            }
        }
    }

    init {
        // Stays registered until unregisterMoveReceiver, the only place it is removed.
        NewsfeedController.events().register(102, newsEntryListener)

        if (video.hasHls() && !video.isLive()) {
            reportReasons.add(-2)
        }
        if (!video.isLive()) {
            // For a video that is not live, each non-empty URL adds its number only when API_LEVEL
            // is at least that number. With url720 and url360 set and API_LEVEL 5, this block adds
            // 5 and 3, and a url1080 would be skipped because 5 < 6.
            if (!TextUtils.isEmpty(video.url2160) && API_LEVEL >= 8) {
                reportReasons.add(8)
            }
            if (!TextUtils.isEmpty(video.url1440) && API_LEVEL >= 7) {
                reportReasons.add(7)
            }
            if (!TextUtils.isEmpty(video.url1080) && API_LEVEL >= 6) {
                reportReasons.add(6)
            }
            if (!TextUtils.isEmpty(video.url720) && API_LEVEL >= 5) {
                reportReasons.add(5)
            }
            if (!TextUtils.isEmpty(video.url480) && API_LEVEL >= 4) {
                reportReasons.add(4)
            }
            if (!TextUtils.isEmpty(video.url360) && API_LEVEL >= 3) {
                reportReasons.add(3)
            }
        }
        // url240 is checked outside the live test, so a live video can still get 2.
        if (!TextUtils.isEmpty(video.url240) && API_LEVEL >= 2) {
            reportReasons.add(2)
        }
    }

    /**
     * Each album callback calls this so that the next add or remove can start.
     */
    fun resetPending(force:Boolean) {
        requestPending = false
    }

    fun addListener(listener: VideoChangeListener): Boolean {
        return listeners.add(listener)
    }

    fun removeListener(listener: VideoChangeListener): Boolean {
        return listeners.remove(listener)
    }

    /**
     * Registers for the same action string that Receiver checks.
     */
    fun registerMoveReceiver(context: Context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, IntentFilter("sova.x.VIDEO_MOVED"))
    }

    /**
     * Replaces video and records initialSubscription at most once, only when the new video was
     * loaded less than 30000 ms ago by the elapsedRealtime clock. A video loaded 10 s ago with
     * ownerSubscribed false records true; later calls change nothing, because the value is no
     * longer null.
     */
    fun updateVideo(video:VideoFile){
        this@VideoFileController.video = video
        if((SystemClock.elapsedRealtime() - video.loadedAt() < 30000L) &&
                (null == initialSubscription)){
            initialSubscription = !video.ownerSubscribed
        }
    }

    /**
     * Listeners are cleared first, and an exception from unregistering is swallowed, so the
     * newsfeed listener is still removed afterwards.
     */
    fun unregisterMoveReceiver(context: Context) {
        try {
            listeners.clear()
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        } catch (ignored: Exception) {
        }
        NewsfeedController.events().unregister(newsEntryListener)
    }

    /**
     * Runs only when the video is not yet added, is not restricted and no album request is
     * pending. Listeners are called before the flag is set and again in both callbacks.
     */
    fun addToAlbum(context: Context) {
        if (!video.isAdded && !VideoAttachment.isRestricted(video) && !requestPending) {
            listeners.forEach { l -> l.onVideoChanged(video) }
            requestPending = true
            val addCall = VideoAdd(video.ownerId, video.videoId).setTrackCode(video.trackCode)
            addCall.toUiObservable()
                    .subscribe(object : ApiCallback<Int>(context) {
                        override fun onSuccess(t: Int) {
                            // Any non-zero result marks the video added; zero leaves it not added.
                            video.isAdded = t != 0
                            resetPending(false)
                            listeners.forEach { l -> l.onVideoChanged(video) }
                            ToastUtils.show(context.getString(R.string.video_added, video.title))
                        }

                        override fun onError(e: Throwable) {
                            super.onError(e)
                            // After a failure the real membership is fetched again, and
                            // AlbumCheckCallback updates the flag and calls the listeners when
                            // that check returns.
                            checkAlbumMembership(this@VideoFileController, context)
                            resetPending(false)
                            listeners.forEach { l -> l.onVideoChanged(video) }
                        }
                    })
        }
    }

    fun removeFromAlbum(context: Context) {
        if (!VideoAttachment.isRestricted(video) && !requestPending) {
            // Only a video that is already added, is not restricted and has no pending request is
            // removed, and the call uses the current account's user id.
            if (video.isAdded && !VideoAttachment.isRestricted(video) && !requestPending) {
                listeners.forEach { l -> l.onVideoChanged(video) }
                requestPending = true
                val removeCall = VideoRemoveFromAlbums(video.ownerId, video.videoId, Accounts.current().userId()).setTrackCode(video.trackCode)
                removeCall.toUiObservable().subscribe(object : ApiCallback<Boolean>(context) {
                    override fun onSuccess(t: Boolean) {
                        // Success does not set isAdded directly: the flag changes only when the
                        // result of this membership check arrives.
                        checkAlbumMembership(this@VideoFileController,context)
                        listeners.forEach { l -> l.onVideoChanged(video) }
                        resetPending(false)
                        ToastUtils.show(context.getString(R.string.video_removed_from_albums, video.title))
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        resetPending(false)
                        listeners.forEach { l -> l.onVideoChanged(video) }
                    }
                })
            }
        }
    }

    /**
     * Toggles the like on a newsfeed entry built from the video through LikesController, using the
     * opposite of video.isLiked, then calls the listeners; this method changes no field of video.
     */
    fun openVideoPost(context: Context) {
        val newsEntry = Videos.createFromVideoFile(video)
        LikesController.setLiked(newsEntry, !video.isLiked, context, video.trackCode)
        listeners.forEach { l -> l.onVideoChanged(video) }
    }

    /**
     * Returns false without navigating when the activity is a NavigationHost whose current
     * fragment is a PostViewFragment for an equal entry; otherwise it opens the post as a dialog
     * and returns true.
     */
    fun openPostView(context: Context): Boolean {

        // Compares the entry built from video with the fragment's entry argument using equals; any
        // other fragment type gives false.
        fun sameVideoEntry(nav:NavigationHost): Boolean {
            return (nav.getNavigator().getCurrentFragment() as? PostViewFragment)?.let { pvf ->
                val expectedEntry = Videos.createFromVideoFile(video)
                val currentEntry = pvf.arguments?.get("entry")
                // let is inline, so this return exits sameVideoEntry itself and not only the
                // lambda.
                return expectedEntry == currentEntry
            } ?: false
        }

        ContextUtils.findActivity(context)?.let {
            (it as? NavigationHost)?.let {
                //если текущий экран и является постом
                if(sameVideoEntry(it)){
                    return false
                }
            }
        }

        //иначе открываем пост с видео
        PostViewFragment.Builder(video).setReferrer(referrer).asDialog().go(context);
        return true
    }

    /**
     * Only delegates to the provider; the controller keeps no ads state.
     */
    fun addAds(context: Context, provider: VideoView.AdsDataProvider){
        provider.open(context)
    }

    fun openOwnerProfile(context: Context) {
        ProfileFragment.Builder(video.ownerId).setReferrer(referrer).go(context)
    }

    fun shareVideo(context: Context) {
        Sharing.from(context)
                .withAttachment(AttachmentInfos.fromVideo(video))
                .withActions(SharingActions.forVideo(video))
                .share()
    }

    fun copyLink(context: Context) {
        // The link joins ownerId and videoId with an underscore, so owner -5 and video 7 end in
        // video-5_7; the same text serves as both the clip label and the clip content.
        val link = "https://vk.com/video" + video.ownerId + "_" + video.videoId
        val clm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clm.primaryClip = ClipData.newPlainText(link, link)
        Toast.makeText(context, R.string.link_copied, Toast.LENGTH_SHORT).show()
    }

    /**
     * Starts the link in a new task and replaces the activity transition with a fade.
     */
    fun openInBrowser(activity: Activity) {
        val link = "https://vk.com/video" + video.ownerId + "_" + video.videoId
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * reason indexes ReportContentActivity.REASON_IDS, so it must be within that array. Afterwards
     * every listener gets dismiss, iterating over a copy so that a listener can remove itself
     * during the loop.
     */
    fun reportVideo(context: Context, reason: Int) {
        val reasonValue = ReportContentActivity.REASON_IDS[reason]
        val call = ReportContent(video.ownerId, video.videoId, "video", referrer, reasonValue, null)
        call.toUiObservable().subscribe(ReportSentCallback(context, context))
        for (listener in HashSet(listeners)) listener.dismiss()
    }

    /**
     * A positive ownerId goes through the friend request; zero or a negative id joins the group
     * with the absolute value, so -42 joins 42.
     */
    fun subscribeToOwner(context: Context) {
        if (video.ownerId > 0) {
            val subscribeCall = FriendsHelper.addFriend(video.ownerId, null).addTrackCode(video.trackCode)
            subscribeCall.toUiObservable()
                    .subscribe(object : ApiCallback<Int>(context) {
                        override fun onSuccess(t: Int) {
                            // The friend status comes from the call's result, while
                            // ownerSubscribed becomes true whatever that status is.
                            Friends.setStatus(video.ownerId, FriendsHelper.statusFromResult(t))
                            video.ownerSubscribed = true
                            listeners.forEach { l -> l.onVideoChanged(video) }
                            ToastUtils.show(context.getString(R.string.video_owner_subscribed, video.ownerName))
                        }

                        override fun onError(e: Throwable) {
                            ToastUtils.showRes(R.string.err_access)
                        }
                    })
        } else {
            Groups.join(Math.abs(video.ownerId), false).setTrackCode(video.trackCode).toObservable()
                    .subscribe(object : ApiCallback<Boolean>(context) {
                        override fun onSuccess(t: Boolean) {
                            video.ownerSubscribed = true
                            listeners.forEach { l -> l.onVideoChanged(video) }
                            ToastUtils.show(context.getString(R.string.video_owner_subscribed, video.ownerName))
                        }

                        override fun onError(e: Throwable) {
                            // Only an API execution error shows the access message; any other
                            // error shows the generic text.
                            ToastUtils.showRes(if (e is VKApiExecutionException) R.string.err_access else R.string.err_text)
                        }
                    })
        }
    }

    /**
     * Same split as subscribeToOwner: a positive id removes the friend, any other id leaves the
     * group with the absolute value. Failures only show a toast and keep ownerSubscribed
     * unchanged.
     */
    fun unsubscribeFromOwner(context: Context) {
        if (video.ownerId > 0) {
            val unsubscribeCall = FriendsDelete(video.ownerId).setTrackCode(video.trackCode)
            unsubscribeCall.toUiObservable()
                    .subscribe(object : ApiCallback<Int>(context) {
                        override fun onSuccess(t: Int) {
                            // The owner is removed from the local friends data before the flag is
                            // updated.
                            Friends.remove(video.ownerId)
                            video.ownerSubscribed = false
                            listeners.forEach{l -> l.onVideoChanged(video)}
                            ToastUtils.show(context.getString(R.string.video_owner_unsubscribed, video.ownerName))
                        }

                        override fun onError(e: Throwable) {
                            ToastUtils.showRes(R.string.err_text)
                        }
                    })
        } else {
            GroupsLeave(Math.abs(video.ownerId)).setTrackCode(video.trackCode).toObservable()
                    .subscribe(object : ApiCallback<Boolean>(context) {
                        override fun onSuccess(t: Boolean) {
                            video.ownerSubscribed = false
                            listeners.forEach{l -> l.onVideoChanged(video)}
                            ToastUtils.show(context.getString(R.string.video_owner_unsubscribed, video.ownerName))
                        }

                        override fun onError(e: Throwable) {
                            ToastUtils.showRes(R.string.err_text)
                        }
                    })
        }
    }

    /**
     * Stays null until updateVideo receives a video loaded less than 30 s earlier, and after that
     * it never changes.
     */
    var initialSubscription: Boolean? = null
        private set(value) {
            field = value
        }

    /**
     * onVideoChanged follows each state change; dismiss is sent only after a report.
     */
    interface VideoChangeListener {
        fun onVideoChanged(video: VideoFile)
        fun dismiss()
    }

    /**
     * A nested class that is not inner, so it holds no implicit reference to the controller. If
     * the controller has been collected, the broadcast is ignored.
     */
    class Receiver(private val controllerRef: WeakReference<VideoFileController>) : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            if ("sova.x.VIDEO_MOVED" == intent.getAction()) {
                val controller = controllerRef.get()
                if (controller != null){
                    checkAlbumMembership(controller, context)
                }
            }
        }

    }

    companion object {

        /**
         * Read once when the companion is initialized and shared by every controller.
         */
        private val API_LEVEL = CacheInfo.apiLevel()

        /**
         * Checks the video against the current account's user id; AlbumCheckCallback then writes
         * video.added and calls the listeners.
         */
        private fun checkAlbumMembership(controller: VideoFileController, context: Context) {
            VideoCheckAdded(Accounts.current().userId(), controller.video.ownerId, controller.video.videoId).toUiObservable()
                    .subscribe(AlbumCheckCallback(controller, context, context))
        }

        /**
         * Merges only when the event carries a Videos entry whose main attachment's video equals
         * video. Likes move by one toward the new state, so going from not liked to liked with 10
         * likes gives 11. The repost count is copied, and a negative comment count is ignored.
         * Listeners are called whenever the videos match, even when nothing changed.
         */
        private fun applyUpdatedVideo(controller: VideoFileController, nE: NewsEntry?) {
            (nE as? Videos)?.mainAttachment()?.videoFile()?.let { newer ->
                if(newer == controller.video) {
                    if(newer.isLiked != controller.video.isLiked){
                        controller.video.isLiked = newer.isLiked
                        controller.video.likesCount += if(newer.isLiked) 1 else -1
                    }
                    if(newer.isReposted != controller.video.isReposted){
                        controller.video.isReposted = newer.isReposted
                        controller.video.repostsCount = newer.repostsCount
                    }
                    if(newer.commentsCount >= 0 && newer.commentsCount != controller.video.commentsCount){
                        controller.video.commentsCount = newer.commentsCount
                    }
                    controller.listeners.forEach { l -> l.onVideoChanged(controller.video) }
                }
            }
        }
    }

}
