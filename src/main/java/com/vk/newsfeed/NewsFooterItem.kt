/*
 * Builds and binds the footer row of a feed post, with like, comment, share and view counters and
 * a divider above them. createView inflates the layout through FooterViewHolder, which stores
 * itself as the view's tag. applyLayout reads that tag back and binds this item's entry, so it
 * only acts on views made by createView. bind must run before any click, because onClick reads the
 * entry and referrer that bind saved.
 */
package com.vk.newsfeed

import android.app.Activity
import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.vk.common.animation.BounceAnimator
import com.vk.core.drawable.TintedDrawable
import com.vk.sharing.Sharing
import com.vk.sharing.action.ActionsInfoFactory
import com.vk.sharing.attachment.AttachmentInfoFactory
import me.brasavel.appkit.utils.Dimens
import sova.x.Density
import sova.x.NewsEntry
import sova.x.R
import sova.x.attachments.DocumentAttachment
import sova.x.attachments.GeoAttachment
import sova.x.attachments.NoDividerAttachment
import sova.x.attachments.PollAttachment
import sova.x.attachments.PrettyCardAttachment
import sova.x.attachments.ShitAttachment
import sova.x.attachments.SnippetAttachment
import sova.x.attachments.VideoAttachment
import sova.x.auth.AuthCheck
import sova.x.data.Likes
import sova.x.fragments.PostViewFragment
import sova.app.ui.posts.FeedItem

/**
 * Footer item for one entry; showActions controls whether the like and share controls appear, and
 * ref is passed on as the referrer for likes and the post screen.
 */
class NewsFooterItem(private val entry: NewsEntry,
                     private val showActions: Boolean,
                     private val ref: String) : FeedItem(entry) {

    override fun getViewType(): Int = 1

    override fun getSpanCount(): Int = 0

    override fun getCategory(category: Int): String? {
        return null
    }

    /**
     * A null view or tag skips binding, but a tag of another type makes the cast throw.
     */
    override fun applyLayout(view: View?, position: Int) {
        val holder = view?.tag as FooterViewHolder?
        holder?.bind(entry, ref, showActions)
    }

    private class FooterViewHolder(context: Context) : View.OnClickListener {

        val itemView: View = View.inflate(context, R.layout.news_item_footer, null)
        private val likesLayout: View = itemView.findViewById(R.id.likes)
        private val likesCount: TextView = likesLayout.findViewById(R.id.tv_likes)
        private val likesIcon: ImageView = likesLayout.findViewById(R.id.iv_likes)
        private val commentsCount: TextView = itemView.findViewById(R.id.comments)
        private val sharesCount: TextView = itemView.findViewById(R.id.shares)
        private val viewsCount: TextView = itemView.findViewById(R.id.views)
        private val postDivider: View = itemView.findViewById(R.id.post_divider)
        /**
         * Set by bind and read by onClick; it is null until the first bind.
         */
        private var entry: NewsEntry? = null
        private var ref: String? = null

        init {
            likesLayout.setOnClickListener(this)
            commentsCount.setOnClickListener(this)
            sharesCount.setOnClickListener(this)
            itemView.tag = this

            // The selected state shows the filled red like icon and any other state shows the grey
            // outline. The empty state set matches every state, so it must be added last or it
            // would shadow the selected entry.
            val likesDrawable = StateListDrawable()
            likesDrawable.addState(intArrayOf(android.R.attr.state_selected),
                    TintedDrawable(ContextCompat.getDrawable(context, R.drawable.ic_like_24)!!,
                            ContextCompat.getColor(context, R.color.nice_red)))
            likesDrawable.addState(intArrayOf(),
                    TintedDrawable(ContextCompat.getDrawable(context, R.drawable.ic_like_outline_24)!!, 0xffa0a6ad.toInt()))
            likesIcon.setImageDrawable(likesDrawable)

            commentsCount.setCompoundDrawablesWithIntrinsicBounds(
                    TintedDrawable(ContextCompat.getDrawable(context, R.drawable.ic_comment_outline_24)!!, 0xffa0a6ad.toInt()), null, null, null)

            sharesCount.setCompoundDrawablesWithIntrinsicBounds(
                    TintedDrawable(ContextCompat.getDrawable(context, R.drawable.ic_share_outline_24)!!, 0xffa0a6ad.toInt()), null, null, null)
        }

        fun bind(entry: NewsEntry, ref: String, showActions: Boolean) {
            this.entry = entry
            this.ref = ref
            val attachment = entry.attachments.firstOrNull()
            val hasDisclaimer = !TextUtils.isEmpty(entry.extras.getString("disclaimer"))
            // The first attachment decides the divider. A lone video shows it, but a video
            // followed by other attachments hides it. A geo attachment hides it only for
            // displayType 3, and a document hides it when it has a thumbnail. An entry with no
            // attachments falls through to else and shows it.
            val showDivider = when (attachment) {
                is VideoAttachment -> entry.attachments.size == 1
                is NoDividerAttachment, is SnippetAttachment, is PollAttachment -> false
                is ShitAttachment -> hasDisclaimer
                is PrettyCardAttachment -> false
                is GeoAttachment -> attachment.displayType != 3
                is DocumentAttachment -> TextUtils.isEmpty(attachment.thumb)
                else -> true
            }
            postDivider.visibility = if (showDivider) View.VISIBLE else View.GONE
            val dividerLp = postDivider.layoutParams as ViewGroup.MarginLayoutParams
            // A non-empty disclaimer removes the divider's top gap; otherwise the divider keeps a
            // 7.5dp margin.
            dividerLp.topMargin = if (hasDisclaimer) 0 else Dimens.dp(7.5f)

            // A zero count sets null text so only the icon remains; comments stay visible at zero
            // when flag 2 is set.
            commentsCount.text = if (entry.numComments > 0) Density.formatCount(entry.numComments.toLong()) else null
            commentsCount.visibility = if (entry.numComments > 0 || entry.hasFlag(2)) View.VISIBLE else View.GONE

            likesCount.text = if (entry.numLikes > 0) Density.formatCount(entry.numLikes.toLong()) else null
            sharesCount.text = if (entry.numShares > 0) Density.formatCount(entry.numShares.toLong()) else null

            // Unlike the other counters, the views field is hidden entirely when its count is
            // zero.
            viewsCount.text = if (entry.numViews > 0) Density.formatCount(entry.numViews.toLong()) else null
            viewsCount.visibility = if (entry.numViews > 0) View.VISIBLE else View.GONE

            if (showActions) {
                likesLayout.visibility = View.VISIBLE
                sharesCount.visibility = View.VISIBLE
            } else {
                likesLayout.visibility = View.GONE
                sharesCount.visibility = View.GONE
            }
            // flag 8 marks the entry as liked
            likesLayout.isSelected = entry.hasFlag(8)
        }

        override fun onClick(v: View) {
            when (v.id) {
                R.id.likes -> {
                    // Both the animation and the request use the inverse of the current liked
                    // flag; the cast requires the view's context to be an Activity.
                    BounceAnimator.animateSelection(likesLayout, likesIcon, !entry!!.hasFlag(8), true)
                    Likes.setLiked(entry!!, !entry!!.hasFlag(8), v.context as Activity, ref, null)
                }
                R.id.comments -> PostViewFragment.Builder(entry!!).setReferrer(ref).scrollToComments().showKeyboard().go(v.context)
                // Sharing starts only when AuthCheck.check passes for this context.
                R.id.shares -> if (AuthCheck.check(v.context)) {
                    Sharing.from(v.context)
                            .withAttachment(AttachmentInfoFactory.fromPost(entry!!))
                            .withActions(ActionsInfoFactory.forPost(entry!!))
                            .share()
                }
            }
        }
    }


    companion object FooterViewFactory {
        @JvmStatic
        fun createView(context: Context): View {
            return FooterViewHolder(context).itemView
        }
    }
}
