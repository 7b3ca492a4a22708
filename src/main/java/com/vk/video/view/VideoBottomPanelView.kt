/*
 * Shows a video's title, view count, and like, share and comment counters in an inflated layout,
 * plus a button for live videos that calls InstallHelper.openInApp. bind fills the views from a
 * VideoFile and attaches the like and live-button handlers, so it has to run again for each video.
 * setButtonsOnClickListener stores the listener that share, comment and like clicks are forwarded
 * to.
 */
package com.vk.video.view

import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.vk.common.animation.BounceAnimator
import com.vk.core.drawable.TintedDrawable
import com.vk.extensions.findView
import com.vk.extensions.guardClickListener

import sova.x.Density
import sova.x.R
import sova.api.VideoFile
import sova.app.utils.InstallHelper

class VideoBottomPanelView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : RelativeLayout(context, attrs, defStyle) {
    private val gotoView: TextView
    private val subtitleView: TextView
    private val commentsView: TextView
    private val sharesView: TextView
    private val titleView: TextView
    private val likesView: View
    private val likesCountView: TextView
    private val likesIconView: ImageView
    private val dividerView: View

    private var buttonsClickListener: View.OnClickListener? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.video_bottom_view, this, true)
        gotoView = findView(R.id.goto_vklive)
        subtitleView = findView(R.id.subtitle)
        commentsView = findView(R.id.comments)
        sharesView = findView(R.id.shares)
        titleView = findView(R.id.title)
        likesView = findView(R.id.likes)
        likesCountView = findView(R.id.tv_likes)
        likesIconView = findView(R.id.iv_likes)
        dividerView = findView(R.id.divider)

        // The tags let one shared click listener tell the three buttons apart.
        likesView.tag = LIKE_TAG
        sharesView.tag = SHARE_TAG
        commentsView.tag = COMMENT_TAG

        val loveDrawable = StateListDrawable()
        loveDrawable.addState(intArrayOf(android.R.attr.state_selected),
                TintedDrawable(ContextCompat.getDrawable(context, R.drawable.ic_like_24)!!, ContextCompat.getColor(context, R.color.nice_red)))
        // The empty state set matches any state and a StateListDrawable picks the first match, so
        // this entry has to come after the selected one.
        loveDrawable.addState(intArrayOf(),
                TintedDrawable(ContextCompat.getDrawable(context, R.drawable.ic_like_outline_24)!!, ContextCompat.getColor(context, R.color.light_transparent_white)))
        likesIconView.setImageDrawable(loveDrawable)
    }

    fun setButtonsOnClickListener(listener: View.OnClickListener?) {
        // Shares and comments get guarded wrappers. The likes handler is attached in bind and
        // reads the stored listener at click time, so the order of these two calls does not matter
        // for likes.
        sharesView.setOnClickListener(listener?.guardClickListener())
        commentsView.setOnClickListener(listener?.guardClickListener())
        buttonsClickListener = listener
    }

    fun bind(videoFile: VideoFile) {
        likesView.isSelected = videoFile.liked
        sharesView.visibility = if (videoFile.canShare) View.VISIBLE else View.GONE
        // Zero counts show no text instead of a 0.
        likesCountView.text = if (videoFile.likesCount > 0) Density.formatCount(videoFile.likesCount.toLong()) else null
        sharesView.text = if (videoFile.sharesCount > 0) Density.formatCount(videoFile.sharesCount.toLong()) else null
        commentsView.text = if (videoFile.commentsCount > 0) Density.formatCount(videoFile.commentsCount.toLong()) else null
        subtitleView.text = resources.getQuantityString(R.plurals.video_views, videoFile.viewsCount, videoFile.viewsCount)
        titleView.text = videoFile.title
        likesView.setOnClickListener {
            // The animation is given the opposite of the liked value captured at the last bind.
            BounceAnimator.animateSelection(likesView, likesIconView, !videoFile.liked, true)
            buttonsClickListener?.onClick(it)
        }

        // Both branches set the divider, button and badge, so a rebound view does not keep the
        // previous video's live state.
        if (videoFile.isLive()) {
            dividerView.visibility = View.GONE
            gotoView.visibility = View.VISIBLE
            gotoView.setOnClickListener { InstallHelper.openInApp(context, videoFile.ownerId, videoFile.videoId) }
            titleView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    InstallHelper.getAppBadge(resources), null)
            titleView.compoundDrawablePadding = Density.dp(8f)
        } else {
            dividerView.visibility = View.VISIBLE
            gotoView.visibility = View.GONE
            // Zero resource IDs clear the badge that a live video may have set.
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    companion object {
        val LIKE_TAG = "bottom_like"
        val SHARE_TAG = "bottom_share"
        val COMMENT_TAG = "bottom_comment"
    }
}
