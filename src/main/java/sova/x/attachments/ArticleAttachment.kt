/*
 * Shows an Article as an attachment card. getView inflates the full or compact layout chosen by
 * setCompact, and bindView then fills it from the article's state. bindView checks the states in
 * order: a banned or protected article gets a block notice and an early return, a deleted one gets
 * greyed text, and otherwise the card shows the cover, falls back to the owner photo, or shows no
 * image. A click opens the in-app reader when it can and falls back to the article url. Only the
 * article is serialized, so compact starts false on a restored copy.
 */
package sova.x.attachments

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.vk.articles.ArticleFragment
import com.vk.articles.model.Article
import com.vk.common.links.LinkRouter
import com.vk.common.view.SolidColorView
import com.vk.core.serialize.Serializer
import com.vk.core.util.Screen
import com.vk.imageloader.postprocessors.Postprocessors
import com.vk.imageloader.view.VKImageView
import sova.x.R
import sova.x.VKApplication
import sova.x.ui.ConstrainedFrameLayout

class ArticleAttachment(val article: Article) : Attachment(), View.OnClickListener, AttachmentBinder, AttachmentLinkProvider {

    companion object {
        private const val halfTransparentOverlay = 0x7F000000
        private const val darkOverlay = -0x33c2c2c3

        /**
         * Read once, when the companion is first used, from the application context rather than
         * from a view's context.
         */
        private val backgroundColor = ContextCompat.getColor(VKApplication.appContext, R.color.background_blue)

        @JvmField
        val CREATOR: Serializer.Creator<ArticleAttachment> = object : Serializer.CreatorAdapter<ArticleAttachment>() {
            // Reads back the one Article that serializeTo wrote; the !! throws if the stream held
            // null.
            override fun createFromSerializer(s: Serializer): ArticleAttachment? = ArticleAttachment(s.readStreamParcelable<Article>(Article::class.java.classLoader)!!)
            override fun newArray(size: Int): Array<ArticleAttachment?> = arrayOfNulls(size)
        }
    }

    /**
     * Only getView reads this, so setCompact must be called before the view is built to have any
     * effect.
     */
    private var compact: Boolean = false

    // Chooses between the compact and the full-size layout.
    fun setCompact(compact: Boolean) {
        this.compact = compact
    }

    /**
     * Always inflates a fresh view.
     */
    override fun createView(context: Context): View = getView(context, null)

    /**
     * Ignores _view and inflates a new layout on every call; the compact layout's root must be a
     * ConstrainedFrameLayout or the cast throws.
     */
    override fun getView(context: Context, _view: View?): View {
        val view = View.inflate(context, if (!compact) R.layout.attach_article else R.layout.attach_article_small, null)

        view.setOnClickListener(this)

        if (compact) {
            val frameLayout = view as ConstrainedFrameLayout
            // Caps the compact card at 600 by 375 dp.
            frameLayout.setMaxWidth(Screen.dp(600))
            frameLayout.setMaxHeight(Screen.dp(375))
        }

        // Both layouts must provide the image and overlay views, because bindView looks them up
        // again by the same ids.
        val imageView = view.findViewById(R.id.iv_article_image) as VKImageView
        imageView.aspectRatio = 1.6f

        val colorOverlay = view.findViewById(R.id.color_overlay) as SolidColorView
        // Rounds the overlay's corners by 4 dp.
        colorOverlay.cornerRadius = Screen.dpFloat(4f)
        return view
    }

    /**
     * Expects a view from getView: the blocked and available containers, the overlay and the image
     * must exist, while the author label may be absent, so tvAuthor is nullable.
     */
    override fun bindView(view: View) {
        val availableLayout = view.findViewById<View>(R.id.ll_available_layout)
        val blockedLayout = view.findViewById<View>(R.id.ll_blocked_layout)

        val colorOverlay = view.findViewById(R.id.color_overlay) as SolidColorView
        val imageView = view.findViewById(R.id.iv_article_image) as VKImageView

        // Comes from getImageUrl, sized for the screen width.
        val coverUrl = getImageUrl()
        // An unavailable article gets the solid background colour; an available one with a cover
        // or an owner photo gets the half-transparent overlay; one with neither image gets the
        // background colour too.
        if (!article.isAvailable()) {
            colorOverlay.color = backgroundColor
        } else if (!TextUtils.isEmpty(coverUrl) || !TextUtils.isEmpty(article.owner?.photo)) {
            if (article.isAvailable()) {
                colorOverlay.color = halfTransparentOverlay
            } else {
                colorOverlay.color = darkOverlay
            }
        } else {
            colorOverlay.color = backgroundColor
        }
        // A disabled view takes no clicks, so onClick runs only for available articles.
        view.isEnabled = article.isAvailable()

        // Protected wins over banned when choosing the icon and text; the return skips the title,
        // the author and the image loading.
        if (article.isBanned() || article.isProtected()) {
            imageView.visibility = View.INVISIBLE
            blockedLayout.visibility = View.VISIBLE
            availableLayout.visibility = View.GONE

            val icon = view.findViewById(R.id.iv_block_reason) as ImageView
            val title = view.findViewById(R.id.tv_block_title) as TextView
            if (article.isProtected()) {
                icon.setImageResource(R.drawable.ic_article_protected_72)
                title.setText(R.string.article_protected)
            } else {
                icon.setImageResource(R.drawable.ic_article_blocked_72)
                title.setText(R.string.article_banned)
            }
            return
        }

        // Set on every bind, so a view last bound to a blocked article shows its content again.
        blockedLayout.visibility = View.GONE
        availableLayout.visibility = View.VISIBLE

        val glFrameLayout = view.findViewById<View>(R.id.fl_article_deleted)
        val tvTitle = view.findViewById(R.id.tv_title) as TextView
        val tvAuthor = view.findViewById(R.id.tv_author_name) as TextView?
        val flRead = view.findViewById<View>(R.id.fl_read)
        tvTitle.text = article.title
        // The author label is optional in the layouts, so it is filled only when present.
        if (tvAuthor != null) {
            tvAuthor.text = article.owner?.name
        }
        // A deleted article shows the deleted frame, hides the image and the read button, and
        // greys the text.
        if (article.isDeleted()) {
            imageView.visibility = View.INVISIBLE
            glFrameLayout.visibility = View.VISIBLE
            flRead.visibility = View.GONE
            tvTitle.setTextColor(ContextCompat.getColor(view.context, R.color.caption_gray))
            if (tvAuthor != null) {
                tvAuthor.setTextColor(ContextCompat.getColor(view.context, R.color.caption_gray))
            }
        } else {
            glFrameLayout.visibility = View.GONE
            flRead.visibility = View.VISIBLE
            // Image choice: with no cover and no owner photo, the image is cleared and hidden and
            // the text greyed; otherwise a cover wins over the owner photo.
            if (TextUtils.isEmpty(coverUrl) && TextUtils.isEmpty(article.owner?.photo)) {
                imageView.setPostprocessor(null)
                imageView.visibility = View.INVISIBLE
                imageView.clear()
                tvTitle.setTextColor(ContextCompat.getColor(view.context, R.color.caption_gray))
                if (tvAuthor != null) {
                    tvAuthor.setTextColor(ContextCompat.getColor(view.context, R.color.caption_gray))
                }
            } else if (!TextUtils.isEmpty(coverUrl)) {
                // The postprocessor is reset here because only the owner-photo branch sets one,
                // and the same view can be bound again.
                imageView.setPostprocessor(null)
                imageView.visibility = View.VISIBLE
                imageView.load(coverUrl)
                tvTitle.setTextColor(-0x1)
                if (tvAuthor != null) {
                    tvAuthor.setTextColor(-0x1)
                }
            } else {
                // The owner photo is loaded through the OWNER_PHOTO postprocessor.
                imageView.setPostprocessor(Postprocessors.OWNER_PHOTO)
                imageView.visibility = View.VISIBLE
                imageView.load(article.owner?.photo)
                tvTitle.setTextColor(-0x1)
                if (tvAuthor != null) {
                    tvAuthor.setTextColor(-0x1)
                }
            }
        }
    }

    /**
     * Passes the screen width to pick a photo size; a null or empty result is what bindView treats
     * as no cover.
     */
    override fun getImageUrl(): String? {
        return article.getPhotoUrl(Screen.getWidth())
    }

    /**
     * An unavailable article gives no link.
     */
    override fun getLinkUrl(): String? {
        return if (article.isAvailable()) article.viewUrl else null
    }

    /**
     * The reader opens only for an available article with an owner; otherwise article.url goes
     * through LinkRouter, and nothing happens when it is null.
     */
    override fun onClick(view: View) {
        if (article.isAvailable() && article.owner != null) {
            ArticleFragment.open(view.context, article, false)
        } else {
            val url = article.url
            if (url != null) {
                LinkRouter.openLink(view.context, url)
            }
        }
    }

    override fun serializeTo(s: Serializer) {
        s.writeStreamParcelable(article)
    }

    /**
     * Builds article{ownerId}_{articleId}, adding _{accessKey} when there is one; e.g. owner -1,
     * id 5 and key abc give article-1_5_abc.
     */
    override fun toString(): String {
        return ("article" + article.ownerId + "_" + article.articleId) + if (article.accessKey != null) "_" + article.accessKey else ""
    }
}
