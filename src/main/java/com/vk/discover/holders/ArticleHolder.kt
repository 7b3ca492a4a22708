/*
 * Shows one news article row with title, source and thumbnail, and opens the article on tap. The
 * holder listens to its own clicks; bind fills the views from a LatestNewsEntry, and onClick reads
 * the bound item again to open its link and report it as opened.
 */
package com.vk.discover.holders

import android.graphics.drawable.InsetDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.common.links.LinkListener
import com.vk.common.links.LinkOpener
import com.vk.core.drawable.TintedDrawable
import com.vk.imageloader.view.VKImageView
import me.brasavel.appkit.utils.Dimens
import sova.x.LatestNewsEntry
import sova.x.R
import sova.ui.holder.BaseHolder
import sova.app.ui.posts.LatestNewsActions

class ArticleHolder(group: ViewGroup) : BaseHolder<Any>(R.layout.discover_article_holder, group), View.OnClickListener {

    private val titleView = itemView.findViewById<TextView>(R.id.text)
    private val captionView = itemView.findViewById<TextView>(R.id.caption)
    private val imageView = itemView.findViewById<VKImageView>(R.id.image)

    init {
        itemView.setOnClickListener(this)
        // The article icon placeholder is inset by Dimens.dp(18f) on every side.
        imageView.setPlaceholderImage(
            InsetDrawable(
                TintedDrawable(
                    getDrawable2(R.drawable.ic_article_36),
                    R.color.placeholder_foreground
                ), Dimens.dp(18f), Dimens.dp(18f), Dimens.dp(18f), Dimens.dp(18f)
            )
        )
    }

    override fun bind(o: Any) {
        // The cast throws ClassCastException for any other item type.
        val article = o as LatestNewsEntry
        titleView.text = article.title
        captionView.text = article.source
        // Picks the image size closest to Dimens.dp(64f) wide. A missing image gives a null size.
        val size = article.image?.findClosestByWidth(Dimens.dp(64f))
        // Clearing on a missing URL keeps a recycled view from showing the previous article's
        // image.
        if (size?.url.isNullOrEmpty()) {
            imageView.clear()
        } else {
            imageView.load(size?.url)
        }
    }

    override fun onClick(v: View) {
        val article = item as LatestNewsEntry
        // The article is opened by its uniqueId; onSuccess and onError do nothing, and the opened
        // event is reported only from onFinish.
        LinkOpener.openLink(itemView.context, article.uniqueId, object : LinkListener {
            override fun onSuccess() {
            }

            override fun onError(th: Throwable) {
            }

            override fun onFinish() {
                LatestNewsActions.onOpened(article)
            }
        })
    }
}
