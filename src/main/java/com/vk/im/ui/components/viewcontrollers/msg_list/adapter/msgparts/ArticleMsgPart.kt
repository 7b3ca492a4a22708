/*
 * Renders an article attachment inside a message bubble by switching between three sibling
 * layouts: normal content, blocked or protected, and deleted. The view is passed to the
 * constructor, so createView only sets up the image once. All per-message work happens in bind,
 * which may run many times on one instance. Bind saves the message, forwarded message, article and
 * listener in fields, and the click handlers read those fields later, so a click reports whatever
 * was bound last. Publishers are looked up in the profile maps, users by ownerId and groups by its
 * negation.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts

import android.content.Context
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.vk.core.extensions.setClickListener
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.attaches.AttachArticle
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.pickImage
import com.vk.im.ui.ResourceIds
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs
import com.vk.im.ui.drawables.PlaceholderDrawable
import com.vk.im.ui.views.FrescoImageView

/**
 * Часть сообщения под статью
 */
class ArticleMsgPart(private val view: View) : EntryRenderer() {

    companion object

    /**
     * These hold the last bound values so the click handlers set at the end of bind can read them
     * when the click happens.
     */
    private var msg: Msg? = null
    private var fwdMsg: FwdMsg? = null
    private var article: AttachArticle? = null
    private var listener: AdapterListener? = null

    private val context: Context = view.context
    private val resources: Resources = context.resources
    /**
     * This Fresco blur postprocessor is applied only to the publisher avatar fallbacks, never to
     * an attached article image.
     */
    private val cornerPostprocessor = com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor(7)

    private val titleView = view.findViewById<TextView>(ResourceIds.id.title)
    private val timeView = view.findViewById<TextView>(ResourceIds.id.time)
    private val buttonView = view.findViewById<TextView>(ResourceIds.id.button)
    private val imageView = view.findViewById<FrescoImageView>(ResourceIds.id.image)
    private val contentLayout = view.findViewById<View>(ResourceIds.id.content)
    private val blockedLayout = view.findViewById<View>(ResourceIds.id.blocked_layout)
    private val deletedLayout = view.findViewById<View>(ResourceIds.id.deleted_layout)

    /**
     * These views are looked up only when the blocked or deleted layout is first filled in. NONE
     * skips locking, so access must stay on a single thread.
     */
    private val blockedIconView by lazy(LazyThreadSafetyMode.NONE) {
        view.findViewById<ImageView>(ResourceIds.id.ic_blocked_view)
    }
    private val blockedTextView by lazy(LazyThreadSafetyMode.NONE) {
        view.findViewById<TextView>(ResourceIds.id.blocked_title)
    }
    private val deletedTitle by lazy(LazyThreadSafetyMode.NONE) {
        view.findViewById<TextView>(ResourceIds.id.deleted_title)
    }
    private val deletedPublisher by lazy(LazyThreadSafetyMode.NONE) {
        view.findViewById<TextView>(ResourceIds.id.publisher)
    }

    private val roundedDrawable = PlaceholderDrawable(context)
    private val longreadMaskFilter = PorterDuffColorFilter(resources.getColor(ResourceIds.color.vkim_msg_part_longread_mask), PorterDuff.Mode.SRC_ATOP)

    private val cornerRadiusSmall = resources.getDimensionPixelSize(ResourceIds.dimen.vkim_msg_part_corner_radius_small)
    private val cornerRadiusBig = resources.getDimensionPixelSize(ResourceIds.dimen.vkim_msg_part_corner_radius_big)

    /**
     * This does not inflate anything: it returns the constructor's view and ignores inflater and
     * group. The placeholder and mask are set once here, and bind later turns the filter on or off
     * for each article.
     */
    override fun createView(inflater: LayoutInflater, group: ViewGroup): View {
        imageView.setPlaceholder(roundedDrawable)
        imageView.setColorFilter(longreadMaskFilter)

        return view
    }

    override fun bind(args: MsgPartBindArgs) {
        msg = args.msg
        fwdMsg = args.fwdMsg
        // This throws ClassCastException unless the attach is an AttachArticle.
        this.article = args.attach as AttachArticle

        val article = this.article!!

        listener = args.listener

        if (article.isAvailable) {
            contentLayout.visibility = View.VISIBLE
            blockedLayout.visibility = View.GONE
            deletedLayout.visibility = View.GONE

            titleView.text = article.title

            // тип отправителя сообщения определяет, есть ли у издателя аватар
            val publisherType = msg?.from?.type
            // This decides only the tint and the title colour, not which picture loads. An
            // attached image always counts; otherwise the sender's member type picks the table, so
            // a GROUP sender with ownerId -42 checks groups[42].
            val photoAvailable = when {
                article.image.isNotEmpty() -> true
                publisherType == MemberType.USER -> args.profiles.users[article.ownerId]?.hasAvatarImage ?: false
                publisherType == MemberType.GROUP -> args.profiles.groups[-article.ownerId]?.avatar?.isNotEmpty() ?: false
                else -> false
            }

            // A picture gets the mask tint and a white title; without one the filter is cleared
            // and the title is muted black. Both branches set both values because a reused view
            // keeps the previous bind's settings.
            if (photoAvailable) {
                imageView.setColorFilter(longreadMaskFilter)
                titleView.setTextColor(resources.getColor(ResourceIds.color.white))
            } else {
                imageView.setColorFilter(null)
                titleView.setTextColor(resources.getColor(ResourceIds.color.muted_black))
            }
            if (article.image.isNotEmpty()) {
                // если приложена картинка к статье
                imageView.setRemoteImage(article.image)
            } else {
                // The fallback order is user avatar, then group avatar, then an empty list, and it
                // does not use the sender type that photoAvailable relies on.
                val userPub = args.profiles.users[article.ownerId]
                if (userPub?.avatar?.isNotEmpty() == true) {
                    // если не приложена картинка, но разместил пользователь
                    imageView.setRemoteImageWithContext(userPub.avatar.first(), cornerPostprocessor)
                } else {
                    val groupPub = args.profiles.groups[-article.ownerId]
                    if (groupPub?.avatar?.isNotEmpty() == true) {
                        // если не приложена картинка, но разместил группа
                        imageView.setRemoteImageWithContext(groupPub.avatar.pickImage(), cornerPostprocessor)
                    } else {
                        imageView.setRemoteImage(emptyList())
                    }
                }
            }
            // The image corners and the placeholder radius come from the same choice, so both
            // shapes match.
            imageView.setCornerRadiusAndEdge(if (args.isBigRadius) cornerRadiusSmall else cornerRadiusBig)
            roundedDrawable.radius = if (args.isBigRadius) cornerRadiusSmall else cornerRadiusBig
        } else if (article.isBanned || article.isProtected) {
            contentLayout.visibility = View.GONE
            blockedLayout.visibility = View.VISIBLE
            deletedLayout.visibility = View.GONE

            // Protected is checked first, so an article that is both protected and banned shows
            // the protected icon and text.
            if (article.isProtected) {
                blockedIconView.setImageResource(ResourceIds.drawable.ic_article_protected_72)
                blockedTextView.setText(ResourceIds.string.vkim_article_protected)
            } else if (article.isBanned) {
                blockedIconView.setImageResource(ResourceIds.drawable.ic_article_blocked_72)
                blockedTextView.setText(ResourceIds.string.vkim_article_banned)
            }
        } else if (article.isDeleted) {
            contentLayout.visibility = View.GONE
            blockedLayout.visibility = View.GONE
            deletedLayout.visibility = View.VISIBLE

            deletedTitle.text = article.title
            // This tries the user's full name, then the group title under the negated id, then an
            // empty string.
            deletedPublisher.text = args.profiles.users[article.ownerId]?.fullName ?: args.profiles.groups[-article.ownerId]?.title ?: ""
        }

        // The button and the whole view fire the same callback, reading msg and article at click
        // time and asserting both are non-null.
        buttonView.setClickListener {
            listener?.onArticleClick(msg!!, fwdMsg, this@ArticleMsgPart.article!!)
        }
        view.setClickListener {
            listener?.onArticleClick(msg!!, fwdMsg, this@ArticleMsgPart.article!!)
        }

        bindTimeText(args, timeView)
    }

}
