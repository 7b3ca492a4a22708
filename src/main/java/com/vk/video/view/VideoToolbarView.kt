/*
 * Renders the video player's top bar: owner avatar, title and subtitle, verification badges, and
 * subscribe, add, like, share, cancel and more buttons. bind fills these from the
 * VideoFileController's video, or from an AdsDataProvider when one is passed, and decides which
 * buttons are visible. Taps are forwarded as the tapped view's id to the ActionsCallback from
 * setVideoActionsCallback. A shared GestureDetector watches button touches and reports long
 * presses as separate actions.
 */
package com.vk.video.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.vk.common.animation.LikeAnimator
import com.vk.common.utils.VerifyInfoHelper
import com.vk.core.drawable.TintedDrawable
import com.vk.extensions.ClickListeners
import com.vk.imageloader.view.VKImageView
import com.vk.video.VideoFileController
import com.vk.video.player.actions.ActionsCallback
import sova.x.DurationFormatter
import sova.x.R
import sova.x.attachments.VideoAttachment

class VideoToolbarView : LinearLayout, View.OnTouchListener {

    private val userPhoto: VKImageView
    private val profileView: View
    private val titleView: TextView
    private val subtitleView: TextView
    private val verifiedTopView: View
    private val verifiedBottomView: View
    private val subscribeButton: ImageView
    private val cancelButton: View
    private val shareButton: ImageView
    private val likeButton: ImageView
    private val addButton: ImageView
    private val moreButton: View
    private val gestureDetector: GestureDetector
    /**
     * Set by the detector's onLongPress and cleared on each onDown; onTouch reads it to know
     * whether the finger now lifting had held a long press.
     */
    private var longPressed: Boolean = false
    /**
     * While this is null, taps and gestures are dropped silently through the safe calls.
     */
    private var actionsCallback: ActionsCallback? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.video_player_toolbar, this, true)

        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(Color.TRANSPARENT)
        clipToPadding = false
        clipChildren = false

        userPhoto = findViewById<VKImageView>(R.id.user_photo)
        profileView = findViewById<View>(R.id.profile)
        titleView = findViewById<TextView>(R.id.title)
        subtitleView = findViewById<TextView>(R.id.subtitle)
        verifiedTopView = findViewById<View>(R.id.verified_top)
        verifiedBottomView = findViewById<View>(R.id.verified_bottom)
        subscribeButton = findViewById<ImageView>(R.id.subscribe)
        cancelButton = findViewById<View>(R.id.cancel)
        shareButton = findViewById<ImageView>(R.id.share)
        moreButton = findViewById<View>(R.id.more)
        likeButton = findViewById<ImageView>(R.id.like)
        addButton = findViewById<ImageView>(R.id.add)

        // The selected state shows the filled like icon tinted nice_red, and any other state shows
        // the outline icon tinted white. bind later replaces this drawable with one from
        // buildIcon.
        val likeDrawable = StateListDrawable()
        likeDrawable.addState(intArrayOf(android.R.attr.state_selected), TintedDrawable(ContextCompat.getDrawable(context, R.drawable.ic_like_24), ContextCompat.getColor(context, R.color.nice_red)))
        likeDrawable.addState(intArrayOf(), TintedDrawable(ContextCompat.getDrawable(context, R.drawable.ic_like_outline_24), ContextCompat.getColor(context, R.color.white)))
        likeButton.setImageDrawable(likeDrawable)

        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true keeps the detector tracking the gesture so onLongPress can fire, and
            // clearing the flag makes each new touch start fresh.
            override fun onDown(e: MotionEvent): Boolean {
                longPressed = false
                return true
            }

            override fun onLongPress(e: MotionEvent) {
                longPressed = true
                // Asks the owner not to hide the player UI while a button is held.
                actionsCallback?.onAction(R.id.video_cancel_hide_ui)
            }
        })

        // Each button reports its own view id, so the callback tells actions apart by id; for
        // example, the share button sends R.id.share.
        val clickListener = ClickListeners.wrap(View.OnClickListener { v -> actionsCallback?.onAction(v.id) })
        subscribeButton.setOnClickListener(clickListener)
        userPhoto.setOnClickListener(clickListener)
        shareButton.setOnClickListener(clickListener)
        likeButton.setOnClickListener(clickListener)
        addButton.setOnClickListener(clickListener)
        titleView.setOnClickListener(clickListener)
        subtitleView.setOnClickListener(clickListener)
        cancelButton.setOnClickListener(clickListener)
        moreButton.setOnClickListener(clickListener)

        // Title and subtitle get click listeners but no touch listener, so long presses on them
        // never reach the gesture detector.
        val touchListener = this
        subscribeButton.setOnTouchListener(touchListener)
        userPhoto.setOnTouchListener(touchListener)
        shareButton.setOnTouchListener(touchListener)
        likeButton.setOnTouchListener(touchListener)
        addButton.setOnTouchListener(touchListener)
        cancelButton.setOnTouchListener(touchListener)
        moreButton.setOnTouchListener(touchListener)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Each event goes to the detector first, so onDown and onLongPress update longPressed
        // before the ACTION_UP check below.
        gestureDetector.onTouchEvent(event)
        if (longPressed && event.action == MotionEvent.ACTION_UP) {
            actionsCallback?.onAction(R.id.video_hide_ui_delayed)
        }
        // Returning false leaves the event unconsumed, so the button's own click handling still
        // runs.
        return false
    }

    fun setVideoActionsCallback(callback: ActionsCallback?) {
        this.actionsCallback = callback
    }

    /**
     * subtitleAsTitle swaps the roles of the two text lines. When true, the video title is on top
     * and the owner name below. When false, the owner name is on top and the formatted duration
     * below.
     */
    fun bind(adsDataProvider: VideoView.AdsDataProvider?, fileController: VideoFileController, subtitleAsTitle: Boolean) {
        val video = fileController.video
        var ownerAvatarUrl: String? = null

        if (adsDataProvider == null) {
            val title: String?
            if (TextUtils.isEmpty(video.title)) {
                title = context.resources.getString(R.string.album_unnamed)
            } else {
                title = video.title
            }
            // An empty owner name falls back to the video title on top and the duration below,
            // whatever subtitleAsTitle says.
            titleView.text = if (subtitleAsTitle || TextUtils.isEmpty(video.ownerName)) title else video.ownerName
            subtitleView.text = if (!subtitleAsTitle || TextUtils.isEmpty(video.ownerName)) DurationFormatter.format(video.duration) else video.ownerName
            moreButton.visibility = View.VISIBLE
            ownerAvatarUrl = video.ownerPhoto
        } else {
            titleView.text = adsDataProvider.getOwner()?.getName()
            // For ads, the title is the provider owner's name, and the subtitle falls back to the
            // sponsored string when the provider's subtitle is empty. The more button is hidden.
            subtitleView.text = if (TextUtils.isEmpty(adsDataProvider.getSubtitle())) resources.getString(R.string.sponsored_post) else adsDataProvider.getSubtitle()
            moreButton.visibility = View.GONE

            ownerAvatarUrl = adsDataProvider.getOwner()?.getPhoto()
        }
        userPhoto.load(ownerAvatarUrl)

        val isInUserVideos = VideoAttachment.isInUserVideos(video)
        val likeRes = if (video.liked) R.drawable.ic_like_24 else R.drawable.ic_like_outline_24
        val subscribed = video.subscribed
        val subscribeRes = if (subscribed) R.drawable.ic_user_added_24 else R.drawable.ic_user_add_24
        // A video already in the user's videos counts as added even without the added flag, and it
        // is then not allowed to be added.
        val added = video.added || isInUserVideos
        val addIconRes = if (added) R.drawable.ic_done_24 else R.drawable.ic_add_outline_24
        val allowAdd = !isInUserVideos && video.canAdd
        val liked = video.liked

        // An added video gets the done icon at reduced alpha through buildIcon's disabled flag.
        addButton.setImageDrawable(buildIcon(addIconRes, false, added))
        likeButton.setImageDrawable(buildIcon(likeRes, liked, false))
        shareButton.setImageDrawable(buildIcon(R.drawable.ic_share_outline_24, false, false))
        subscribeButton.setImageDrawable(buildIcon(subscribeRes, false, false))
        // Add, share and like show only for non-ad videos bound with subtitleAsTitle; add also
        // needs allowAdd, and share needs canShare.
        addButton.visibility = if (adsDataProvider != null || !subtitleAsTitle || !allowAdd) View.GONE else View.VISIBLE
        shareButton.visibility = if (adsDataProvider != null || !subtitleAsTitle || !video.canShare) View.GONE else View.VISIBLE
        likeButton.visibility = if (adsDataProvider != null || !subtitleAsTitle) View.GONE else View.VISIBLE
        // This replaces the listener set in the constructor. Each bind installs one that animates
        // the like toward the opposite of video.liked and then reports the like id to the
        // callback.
        likeButton.setOnClickListener {
            LikeAnimator.animateLike(likeButton, likeButton, !video.liked, true)
            actionsCallback?.onAction(likeButton.id)
        }

        // The ad owner's verification info is used when present; otherwise the video's own
        // verifyInfo is used.
        val verifyInfo = adsDataProvider?.getOwner()?.getVerifyInfo() ?: video.verifyInfo
        if (verifyInfo.isVerified()) {
            val background: Drawable

            // Colored badges use the normal theme and the rest use the white theme; one drawable
            // is shared by both badge views.
            background = if (verifyInfo.isColored()) {
                VerifyInfoHelper.createIcon(verifyInfo, context, VerifyInfoHelper.ColorTheme.normal)
            } else {
                VerifyInfoHelper.createIcon(verifyInfo, context, VerifyInfoHelper.ColorTheme.white)
            }

            verifiedTopView.background = background
            verifiedBottomView.background = background
            // The badge follows the owner name: on top for ads and for non-ads without
            // subtitleAsTitle, and below for non-ads with it.
            verifiedTopView.visibility = if (adsDataProvider != null || !subtitleAsTitle) View.VISIBLE else View.GONE
            verifiedBottomView.visibility = if (adsDataProvider == null && subtitleAsTitle) View.VISIBLE else View.GONE
        } else {
            verifiedTopView.visibility = View.GONE
            verifiedBottomView.visibility = View.GONE
        }

        // Shown only for non-ad videos without subtitleAsTitle, when canSubscribe holds, the video
        // is neither in the user's videos nor their own, the owner name is non-empty, and
        // initialSubscription is exactly true.
        val showSubscribeIcon = (adsDataProvider == null && !subtitleAsTitle && video.canSubscribe && !isInUserVideos
                && fileController.initialSubscription == true && !TextUtils.isEmpty(video.ownerName) && !video.isOwn())
        subscribeButton.setImageResource(if (video.subscribed) R.drawable.ic_user_added_24 else R.drawable.ic_user_add_24)
        subscribeButton.visibility = if (showSubscribeIcon) View.VISIBLE else View.GONE
    }

    /**
     * Wraps the resource in a TintedDrawable, tinted nice_red when liked and video_white
     * otherwise.
     */
    private fun buildIcon(@DrawableRes res: Int, liked: Boolean, disabled: Boolean): Drawable {
        val context = getContext()
        val color = if (liked) R.color.nice_red else R.color.video_white
        val drawable = TintedDrawable(ContextCompat.getDrawable(context, res), ContextCompat.getColor(context, color))
        // 0xAD is 173 of 255, about 68% opacity for disabled icons; all other icons are fully
        // opaque.
        drawable.alpha = if (disabled) 0xAD else 0xFF
        return drawable
    }
}
