/*
 * Binds one discover feed entry into a row: author photo and name, a badge, a subscribe button,
 * body text, an activity strip, a date or comments line, an inline video or GIF or a cover image,
 * and a like button. The constructor looks up views once and, for wide image rows, builds the
 * cover view. bind then sets visibility, text and spacing from each DiscoverItem, choosing
 * branches by design version and wideLayout. onClick routes taps by view id, updates item and post
 * state, then calls rebind2 or the listener. The Factory picks the layout and flags for each row
 * kind.
 */
package com.vk.discover.holders

import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.generic.RoundingParams
import com.vk.common.animation.BounceAnimator
import com.vk.common.subscribe.LivePresenter2
import com.vk.common.utils.VerifyInfoHelper
import com.vk.common.view.TextViewEllipsizeEnd
import com.vk.core.drawable.TintedDrawable
import com.vk.discover.CropRectScaleType
import com.vk.discover.DiscoverLayoutParams
import com.vk.discover.DiscoverUiConfig
import com.vk.dto.discover.DiscoverItem
import com.vk.extensions.DensityUtils
import com.vk.extensions.findView
import com.vk.extensions.isClickLocked
import com.vk.imageloader.view.VKImageView
import com.vk.stats.StatsSectionNames
import me.brasavel.appkit.utils.Dimens
import sova.x.Density
import sova.x.GlobalText
import sova.x.R
import sova.x.VKApplication
import sova.x.ViewUtils
import sova.x.attachments.Attachment
import sova.x.attachments.AttachmentBinder
import sova.x.attachments.DocumentAttachment
import sova.x.attachments.VideoAttachment
import sova.x.callbacks.SelectAction
import sova.x.data.Likes
import sova.x.fragments.NewsItemCallback
import sova.x.fragments.PostListFragment
import sova.x.fragments.PostViewFragment
import sova.x.ui.PhotoStripView

/**
 * The constructor is private, so rows come from the Factory functions, which fix layoutRes,
 * allowClicks, wideLayout and limitTitleLines. With wideLayout false, bind skips both the cover
 * image and the inline attachment.
 */
class DiscoverPostHolder private constructor(group: ViewGroup, listener: MediaClickListener?,
                         private val contentType: DiscoverItem.ContentType, layoutRes: Int,
                         private val uiConfig: DiscoverUiConfig, private val postFragment: NewsItemCallback?,
                         allowClicks: Boolean = true, private val wideLayout: Boolean = true, private val limitTitleLines: Boolean = false): DiscoverMediaHolder(layoutRes, group, listener, allowClicks) {

    /**
     * The selected state shows the filled red heart and any other state shows the grey outline.
     * bind, refreshLikeState and the like click drive this state through likeButton.
     */
    private val likeIcon = findView<ImageView?>(itemView, R.id.iv_likes)?.apply {
        val icon = StateListDrawable()
        icon.addState(intArrayOf(android.R.attr.state_selected), TintedDrawable(ContextCompat.getDrawable(context, R.drawable.ic_like_24)!!, ContextCompat.getColor(context, R.color.nice_red)))
        icon.addState(intArrayOf(), TintedDrawable(ContextCompat.getDrawable(context, R.drawable.ic_like_outline_24)!!, ContextCompat.getColor(context, R.color.light_blue_gray)))
        setImageDrawable(icon)
    }
    /**
     * This view is looked up with this holder passed, and onClick matches its id R.id.likes.
     */
    private val likeButton = findView<View?>(itemView, R.id.likes, this)
    private val activitiesView = findView<View?>(itemView, R.id.activities)
    private val activityPhotos = findView<PhotoStripView?>(itemView, R.id.activity_photos)
    private val activityText = findView<TextView?>(itemView, R.id.activity_text)

    /**
     * This container is typed non-null, unlike the other views, because both the cover image and
     * the inline attachment view are added into it.
     */
    private val attachmentContainer = findView<ViewGroup>(itemView, R.id.container)
    private val titleView = findView<TextView?>(itemView, R.id.title)
    private val textView = findView<TextView?>(itemView, R.id.text)
    private val commentsText = findView<TextView?>(itemView, R.id.comments_text, this)
    private val commentsIcon = findView<View?>(itemView, R.id.comments_icon)
    private val subscribeButton = findView<TextView?>(itemView, R.id.subscribe, this)
    private val verifiedIcon = findView<View?>(itemView, R.id.verified_icon, this)
    private val userPhoto = findView<VKImageView?>(itemView, R.id.user_photo)
    /**
     * This view exists only for IMAGE rows with wideLayout and is null otherwise, so every use of
     * it is guarded.
     */
    private val attachmentImage: VKImageView?
    private var attachmentView: View? = null
    private var photoUrl: String? = null

    init {
        // The results are discarded; these lookups pass this holder, and onClick handles both ids.
        findView<View?>(itemView, R.id.iv_share, this)
        findView<View?>(itemView, R.id.iv_more, this)

        // VIDEO and GIF rows get no cover view because bind adds an attachment view for them
        // instead. Only IMAGE with wideLayout builds a cover that fills attachmentContainer.
        attachmentImage = when (contentType) {
            DiscoverItem.ContentType.VIDEO, DiscoverItem.ContentType.GIF, DiscoverItem.ContentType.NONE -> null
            DiscoverItem.ContentType.IMAGE -> if(wideLayout) {
                VKImageView(itemView.context).apply {
                    setActualScaleType(com.facebook.drawee.drawable.ScalingUtils.ScaleType.CENTER_CROP)
                    setPlaceholderImage(R.color.image_placeholder_discover)
                    val builder = GenericDraweeHierarchyBuilder.newInstance(this@DiscoverPostHolder.resources2)
                    if (uiConfig.designVersion == DiscoverUiConfig.DesignVersion.V_1) {
                        // In V_1 only the top-left and top-right corners are rounded to 4dp, and
                        // the bottom corners stay square.
                        builder.setRoundingParams(RoundingParams.fromCornersRadii(Dimens.dp(4f).toFloat(), Dimens.dp(4f).toFloat(), 0f, 0f))
                    }
                    hierarchy = builder.build()
                    attachmentContainer.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                }
            } else null
        }

        // This caps the body text view, not titleView, at three lines.
        if (limitTitleLines) {
            textView?.maxLines = 3
        }
    }

    /**
     * Later steps read flags set by earlier ones. needExtraPadding, hasAttachment and hasComments,
     * computed in order, decide the V_2 spacing near the end. Each view's visibility is set again
     * on every bind, so a recycled row keeps no state from its previous item.
     */
    override fun bind(item: DiscoverItem) {
        val redesign = uiConfig.designVersion == DiscoverUiConfig.DesignVersion.V_2

        // The post author's photo is used first, and the video file's owner photo is the fallback
        // when there is no post.
        userPhoto?.load(item.post?.author?.photo ?: item.video?.videoFile?.ownerPhoto)

        titleView?.text = item.ownerName

        // When there is no post, the flag test yields null and isSponsored becomes false.
        val isSponsored = item.post?.hasFlag(2097152) ?: false
        // The badge shows when the owner is notable or isSponsored is true. Its background gets
        // the trending look if either isTrending or isSponsored holds.
        if (item.postOwnerVerifyInfo.isNotable || isSponsored) {
            var verified = item.postOwnerVerifyInfo.isVerified()
            verifiedIcon?.visibility = View.VISIBLE
            verifiedIcon?.background = VerifyInfoHelper.getVerifyBackground(verified, item.postOwnerVerifyInfo.isTrending() || isSponsored, itemView.context, VerifyInfoHelper.ColorTheme.light)
        } else {
            verifiedIcon?.visibility = View.GONE
        }

        // The post's own subscription state overrides the item's flag
        subscribeButton?.apply {
            // The cases are checked in order. For example, isSubscribed false with canSubscribe
            // null shows a blue Subscribe, isSubscribed true with canSubscribe null shows a grey
            // Subscribed, and isSubscribed true with canSubscribe true shows a blue Subscribe.
            // onClick repeats these same tests to choose between subscribing and unsubscribing.
            if(item.isHideSubscribe) {
                this.visibility = View.GONE
            }else if (!item.isSubscribed && item.post?.canSubscribe != false) {
                this.visibility = View.VISIBLE
                this.setText(R.string.profile_subscribe)
                this.setTextColor(this@DiscoverPostHolder.resources2.getColor(R.color.accent_blue))
            } else if (item.post?.canSubscribe != true) {
                this.visibility = View.VISIBLE
                this.setText(R.string.profile_btn_subscribed)
                this.setTextColor(this@DiscoverPostHolder.resources2.getColor(R.color.light_blue_gray))
            } else {
                this.visibility = View.VISIBLE
                this.setText(R.string.profile_subscribe)
                this.setTextColor(this@DiscoverPostHolder.resources2.getColor(R.color.accent_blue))
            }
        }

        // This is true only when body text is shown. It later picks the text top margin, the
        // activity margin and the comments padding.
        var needExtraPadding = false
        if (item.text.isNullOrEmpty()) {
            textView?.visibility = View.GONE
        } else {
            textView?.visibility = View.VISIBLE
            // Views of type TextViewEllipsizeEnd get the shared coloured "more" span as a suffix,
            // and other views just get the plain text.
            if (textView is TextViewEllipsizeEnd) {
                textView.setTextWithSuffix(item.text, more, item.isTextModified)
            } else {
                textView?.text = item.text
            }
            needExtraPadding = true
        }

        val hasAttachment: Boolean

        // The activity strip appears only in V_2 layouts that contain all three of its views. Here
        // hasAttachment means the strip is shown, and it then hides the comments line.
        if (redesign && activitiesView != null && activityPhotos != null && activityText != null) {
            val activity = item.post?.activity
            if (activity != null && activity.type == 0 && !item.isHideActivity) {
                // No more than three avatars are drawn. For example, five profiles give a count of
                // 3, and two profiles give 2.
                val count = Math.min(activity.profiles.size, 3)
                activitiesView.visibility = View.VISIBLE
                activityPhotos.setPadding(Dimens.dp(2f))
                activityPhotos.setOverlapOffset(0.8f)
                activityPhotos.setCount(count)
                activityText.text = Density.format(GlobalText.format(activity.text))
                activitiesView.setOnClickListener(this)
                activityPhotos.setPhotos(activity.profiles.map { it.photo }, count)
                hasAttachment = true
            } else {
                activitiesView.visibility = View.GONE
                hasAttachment = false
            }
        } else {
            hasAttachment = false
        }

        var hasComments: Boolean
        // The comments line is hidden when there is no formatted date, when the activity strip is
        // showing, or when the item asks for it to be hidden.
        if (item.formattedDate == null || hasAttachment || item.isHideComments) {
            commentsText?.visibility = View.GONE
            commentsIcon?.visibility = View.GONE
            hasComments = false
        } else {
            hasComments = true
            if (redesign) {
                // item.timestamp serves as the plural quantity, and formattedDate fills the format
                // argument.
                val text = itemView.context.resources.getQuantityString(R.plurals.discover_comments, item.timestamp, item.formattedDate)
                ViewUtils.setText(commentsText, text)
            } else {
                ViewUtils.setText(commentsText, item.formattedDate)
            }
            commentsText?.visibility = View.VISIBLE
            commentsIcon?.visibility = View.VISIBLE
        }
        // An inline attachment is built only for wide VIDEO or GIF rows that have an attachment.
        // The view is created and added once, and on later binds the stored view is passed as the
        // reuse view.
        if (wideLayout && (contentType == DiscoverItem.ContentType.VIDEO || contentType == DiscoverItem.ContentType.GIF) && item.attachment != null) {
            if (attachmentView == null) {
                attachmentView = createAttachmentView(item.attachment!!, itemView.context, null)
                if (attachmentView != null) {
                    attachmentContainer.addView(attachmentView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                }
            } else {
                // The return value is ignored here, so the view already in the container stays in
                // place.
                createAttachmentView(item.attachment!!, itemView.context, attachmentView)
            }

            when (item.attachment) {
                is VideoAttachment -> {
                    attachmentView?.findViewById<View>(R.id.attach_subtitle)?.visibility = View.GONE
                    attachmentView?.findViewById<View>(R.id.attach_title)?.visibility = View.GONE

                    (attachmentView?.findViewById<View>(R.id.video_wrap)?.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = 0

                    if (item.template == DiscoverItem.Template.LIVE) {
                        attachmentView?.let {
                            val parent = findView<ViewGroup?>(it, R.id.video_wrap)
                            parent?.run {
                                // Put a bottom scrim right behind the duration label
                                for (i in 0 until childCount) {
                                    val view = getChildAt(i)
                                    if (view.id == R.id.duration_view) {
                                        // Checking the tag of the child just before the duration
                                        // label keeps repeated binds from stacking a second scrim.
                                        if (getChildAt(i - 1)?.tag == R.drawable.scrim_bottom_opaque) break
                                        val scrim = View(context)
                                        val height = DensityUtils.dpToPx(this@DiscoverPostHolder.resources2, 88f)
                                        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height)
                                        lp.gravity = Gravity.BOTTOM
                                        scrim.alpha = 0.6f
                                        scrim.setBackgroundResource(R.drawable.scrim_bottom_opaque)
                                        scrim.tag = R.drawable.scrim_bottom_opaque
                                        // The scrim goes in at the duration label's index, so it
                                        // sits just before the label among the children and is
                                        // drawn beneath it. It is 88dp tall at 0.6 alpha and
                                        // anchored to the bottom.
                                        addView(scrim, i, lp)
                                        break
                                    }
                                }
                            }
                        }
                    }
                    item.attachment.bind(attachmentView)
                }
                is AttachmentBinder -> (item.attachment as AttachmentBinder).bindView(attachmentView)
            }
        }

        // The URL is cleared first so that a row with no cover image keeps no URL from the
        // previous item.
        photoUrl = null
        if (wideLayout && attachmentImage != null) {
            // The cover choice depends on the display metrics, and the choice gives both the URL
            // and the source size used for the ratio below.
            val scaleType = DiscoverLayoutParams.getCoverSize(resources2.displayMetrics, item)
            photoUrl = scaleType?.url
            if (photoUrl.isNullOrEmpty()) {
                attachmentImage.visibility = View.GONE
            } else {
                attachmentImage.visibility = View.VISIBLE
                attachmentImage.setActualScaleType(CropRectScaleType(item.cropRect))
                attachmentImage.load(photoUrl)
            }
            val width = scaleType?.width?.toFloat() ?: 0f
            val height = scaleType?.height?.toFloat() ?: 0f

            // The ratio is clamped to the range from 16:9 to 3:1. For example, 1080x1920 gives
            // 0.5625, which is raised to about 1.78, and 4000x1000 gives 4, which is lowered to 3.
            // A zero or missing size leaves the previous ratio in place.
            if (width != 0f && height != 0f) {
                var ratio = width / height
                if (ratio > 3f) ratio = 3f
                if (ratio < 16f / 9f) ratio = 16f / 9f
                attachmentImage.setAspectRatio(ratio)
            }
        }

        // V_2 spacing works as follows. Shown body text gets a 12dp top margin in wide rows and
        // -4dp in narrow ones. The text's bottom padding is 0 when either the activity strip or
        // the comments line follows it, and 4dp otherwise.
        if (redesign) {
            if (needExtraPadding && textView != null) {
                if (wideLayout) {
                    (textView.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = Dimens.dp(12f)
                } else if (!wideLayout) {
                    (textView.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = Dimens.dp(-4f)
                }
            }

            // The activity strip sits 2dp below body text, or flush when there is no text.
            if (hasAttachment) {
                (activitiesView?.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                    it.topMargin = if(needExtraPadding) Dimens.dp(2f) else 0
                }
                if (textView != null) {
                    textView.setPadding(textView.paddingLeft, textView.paddingTop, textView.paddingRight, Dimens.dp(0f))
                }
            } else if (hasComments) {
                // The comments line gets 8dp of top padding below body text and 12dp when there is
                // no text above it.
                if (commentsText != null) {
                    commentsText.setPadding(commentsText.paddingLeft, if(needExtraPadding) Dimens.dp(8f) else Dimens.dp(12f), commentsText.paddingRight, commentsText.paddingBottom)
                }
                if (textView != null) {
                    textView.setPadding(textView.paddingLeft, textView.paddingTop, textView.paddingRight, Dimens.dp(0f))
                }
            } else {
                if (textView != null) {
                    textView.setPadding(textView.paddingLeft, textView.paddingTop, textView.paddingRight, Dimens.dp(4f))
                }
            }
        }


        // In V_2 the post must be non-null, because the forced unwrap throws otherwise.
        if (redesign) {
            if (likeButton != null) {
                // Flag 8 marks a post liked by the user
                likeButton.isSelected = item.post!!.hasFlag(8)
            }
            likeButton?.visibility = View.VISIBLE
        } else {
            likeButton?.visibility = View.GONE
        }

        updateTypeLabel()
    }

    /**
     * Document attachments are given a fixed 16:9 scaled view, and every other attachment builds
     * its own view, reusing the given one when it is passed.
     */
    private fun createAttachmentView(attachment: Attachment, context: Context, reuse: View?): View? {
        return if (attachment is DocumentAttachment) {
            attachment.createScaledView(context, reuse, 16f / 9f)
        } else {
            attachment.getView(context, reuse)
        }
    }

    /**
     * This repeats bind's like step without a full rebind. It reads the currently bound item, so
     * in V_2 that item's post must be non-null.
     */
    fun refreshLikeState() {
        val redesign = uiConfig.designVersion == DiscoverUiConfig.DesignVersion.V_2
        if (redesign) {
            if (likeButton != null) {
                likeButton.isSelected = item.post!!.hasFlag(8)
            }
            likeButton?.visibility = View.VISIBLE
        } else {
            likeButton?.visibility = View.GONE
        }
    }

    /**
     * In V_2 the comments check comes first and returns. In V_1 a tap on comments_text matches no
     * branch and falls through to super.onClick. Each action branch needs the click lock to be off
     * and a non-null post.
     */
    override fun onClick(v: View) {
        val redesign = uiConfig.designVersion == DiscoverUiConfig.DesignVersion.V_2
        val post = item.post

        if (redesign && v.id == R.id.comments_text) {
            PostViewFragment.Builder(post).scrollToComments().open(v.context)
            return
        }

        if (v.id == R.id.subscribe) {
            if (!isClickLocked && post != null) {
                var remove: Boolean
                // These are the same cases as the subscribe button in bind, so remove is true
                // exactly when the button shows Subscribed.
                if (!item.isSubscribed && item.post?.canSubscribe != false) {
                    remove = false
                } else if (item.post?.canSubscribe != true) {
                    remove = true
                } else {
                    remove = false
                }
                // Both callbacks flip canSubscribe and isSubscribed to the opposite state, then
                // call rebind2 so the button is redrawn through bind's cases.
                LivePresenter2.showMenu(v, post.ownerId, remove, onSubscribed = {
                    post.setCanSubscribe(false)
                    item.isSubscribed = true
                    rebind2()
                    listener?.onHidden()
                }, onUnsubscribed = {
                    post.setCanSubscribe(true)
                    item.isSubscribed = false
                    rebind2()
                    listener?.onHidden()
                })
            }
        } else if (v.id == R.id.iv_more) {
            if (!isClickLocked && post != null) {
                PostListFragment.showPostMenu(v, post, postFragment, true, false, false)
            }
        } else if (v.id == R.id.iv_share) {
            if (!isClickLocked && post != null && sova.x.auth.AuthUtils.checkAuth(v.context)) {
                com.vk.sharing.Sharing.from(v.context)
                        .withAttachment(com.vk.sharing.attachment.AttachmentInfoFactory.fromPost(post))
                        .withActions(com.vk.sharing.action.ActionsInfoFactory.forPost(post))
                        .share()
            }
        } else if (v.id == R.id.likes) {
            if (!isClickLocked && post != null) {
                // The new state is the opposite of flag 8. The button animates before the request,
                // and both forced unwraps need the layout to contain the like views.
                BounceAnimator.animateSelection(likeButton!!, likeIcon!!, !post.hasFlag(8), true)
                // The cast requires the view's context to be an Activity, and it throws otherwise.
                // The listener is notified only once the action reports it is done.
                Likes.setLiked(post, !post.hasFlag(8), v.context as android.app.Activity, StatsSectionNames.discover, object : SelectAction {
                    override fun onDone() {
                        listener?.onHidden()
                    }

                })
            }
        } else {
            // Ids not handled above, including comments_text in V_1, go to the base holder.
            super.onClick(v)
        }
    }

    /**
     * All three factory functions pass this holder's listener and fragment through. They differ
     * only in layout, content type and the three flags.
     */
    companion object Factory {
        /**
         * This builds a narrow row, with wideLayout false and the defaults allowClicks true and
         * limitTitleLines false, so no cover image or inline attachment is shown.
         */
        fun createPostHolder(group: ViewGroup, listener: MediaClickListener?, type: DiscoverItem.ContentType, config: DiscoverUiConfig, fragment: NewsItemCallback?): DiscoverPostHolder {
            var layout = when (config.designVersion) {
                DiscoverUiConfig.DesignVersion.V_2 -> R.layout.discover_post_holder_v2
                else -> R.layout.discover_post_holder
            }
            return DiscoverPostHolder(group, listener, type, layout, config, fragment, wideLayout = false)
        }

        /**
         * This builds a wide, clickable row whose body text is capped at three lines.
         */
        fun createPostHolderWithComments(group: ViewGroup, listener: MediaClickListener?, type: DiscoverItem.ContentType, config: DiscoverUiConfig, fragment: NewsItemCallback?): DiscoverPostHolder {
            var layout = when (config.designVersion) {
                DiscoverUiConfig.DesignVersion.V_2 -> R.layout.discover_post_holder_v2
                else -> R.layout.discover_post_holder
            }
            return DiscoverPostHolder(group, listener, type, layout, config, fragment, true, true, true)
        }

        /**
         * This always builds a VIDEO row on the live layout, with clicks disabled, a wide layout
         * and no line limit.
         */
        fun createLiveHolder(group: ViewGroup, listener: MediaClickListener?, config: DiscoverUiConfig, fragment: NewsItemCallback?): DiscoverPostHolder {
            return DiscoverPostHolder(group, listener, DiscoverItem.ContentType.VIDEO, R.layout.discover_live_holder, config, fragment, false, true, false)
        }

        /**
         * The span is built once, on first use, and shared by every holder as the ellipsis suffix.
         * It colours the whole "more" string with a fixed ARGB value.
         */
        private val more by lazy {
            Spannable.Factory.getInstance().newSpannable(VKApplication.appContext.getString(R.string.more))
                    .apply { setSpan(ForegroundColorSpan(-8486265), 0, length, 0) }
        }
    }
}
