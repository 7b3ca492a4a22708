/*
 * Binds a longread article card in a 16:9 container: the title, the owner's name, and an image
 * taken from the article cover, or from the owner's avatar when there is no cover. Which image
 * exists decides the colours. With neither, the overlay is blue, the text is grey and the image is
 * hidden. Otherwise a scrim sits under white text. Taps on the card or on its read button open the
 * article screen when the article has an owner, and otherwise open the article's URL.
 */
package com.vk.discover.holders

import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.articles.ArticleFragment
import com.vk.common.links.LinkRouter
import com.vk.common.view.FrameLayoutMinRatio
import com.vk.common.view.SolidColorView
import com.vk.dto.discover.DiscoverItem
import com.vk.extensions.DensityUtils
import com.vk.extensions.findView
import com.vk.extensions.isNotNullOrEmpty
import com.vk.imageloader.postprocessors.Postprocessors
import com.vk.imageloader.view.VKImageView
import sova.x.R
import sova.x.VKApplication
import android.support.v4.content.ContextCompat

class LongreadHolder(parent: ViewGroup) : DiscoverBaseHolder(R.layout.discover_longread_holder, parent), View.OnClickListener {

    companion object {
        private const val SCRIM_COLOR = 0x7f000000
        /**
         * Resolved once, from the application context, when the companion object is first used.
         */
        private val BLUE_BACKGROUND_COLOR = ContextCompat.getColor(VKApplication.appContext, R.color.background_blue)
    }

    private val titleView = itemView.findView<TextView>(R.id.title)
    private val descriptionView = itemView.findView<TextView>(R.id.description)
    private val imageView = itemView.findView<VKImageView>(R.id.image)
    private val colorOverlay = itemView.findView<SolidColorView>(R.id.color_overlay)

    init {
        colorOverlay.cornerRadius = DensityUtils.dpToPx(parent.context.resources, 4f).toFloat()
        itemView.findView<FrameLayoutMinRatio>(R.id.ratio_container).ratio = 16.0f / 9f
        itemView.setOnClickListener(this)
        itemView.findView<View>(R.id.fl_read).setOnClickListener(this)
    }

    override fun bind(data: DiscoverItem?) {
        // A null item or article makes every value below null, so the card shows empty text, a
        // blue overlay and no image.
        val article = data?.article?.article
        titleView.text = article?.title
        descriptionView.text = article?.owner?.name

        // Asks for a cover sized to 80% of the screen width.
        val coverUrl = article?.getPhotoUrl((resources2.displayMetrics.widthPixels * 0.8f).toInt())
        val avatarUrl = article?.owner?.photo
        // Same condition as the branch below: blue only when both the cover URL and the avatar URL
        // are null or empty.
        colorOverlay.color = if (!coverUrl.isNotNullOrEmpty() && !avatarUrl.isNotNullOrEmpty()) BLUE_BACKGROUND_COLOR else SCRIM_COLOR

        if (TextUtils.isEmpty(coverUrl) && TextUtils.isEmpty(avatarUrl)) {
            // Clearing the postprocessor keeps an avatar bind from carrying over. INVISIBLE keeps
            // the image's space in the layout.
            imageView.setPostprocessor(null)
            imageView.visibility = View.INVISIBLE
            imageView.clear()
            titleView.setTextColor(ContextCompat.getColor(itemView.context, R.color.caption_gray))
            descriptionView.setTextColor(ContextCompat.getColor(itemView.context, R.color.caption_gray))
        } else {
            val link: String?
            if (!TextUtils.isEmpty(coverUrl)) {
                imageView.setPostprocessor(null)
                imageView.visibility = View.VISIBLE
                link = coverUrl
            } else {
                // The avatar fallback is drawn with the OWNER_PHOTO postprocessor. The cover path
                // clears it again on later binds.
                imageView.setPostprocessor(Postprocessors.OWNER_PHOTO)
                imageView.visibility = View.VISIBLE
                link = avatarUrl
            }
            imageView.load(link)
            titleView.setTextColor(Color.WHITE)
            descriptionView.setTextColor(Color.WHITE)
        }
    }

    override fun onClick(v: View) {
        val article = item?.article?.article
        // An article with an owner opens in the article screen. Otherwise the URL goes to
        // LinkRouter. With neither, the tap does nothing.
        if (article != null && article.owner != null)
            ArticleFragment.ArticleFragmentHelper.open(v.context, article, false)
        else if (article?.url != null)
            LinkRouter.openLink(v.context, article.url!!)
    }

}
