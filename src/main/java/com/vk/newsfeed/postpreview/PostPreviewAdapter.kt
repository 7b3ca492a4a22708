/*
 * Shows a post preview as a list of feed items in a RecyclerView, using holders whose bind does
 * nothing. Each item's own view type picks the view factory in onCreateViewHolder. On bind, the
 * item draws itself into the holder's view through bindView. The holder only keeps a reference to
 * the item.
 */
package com.vk.newsfeed.postpreview

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.vk.lists.ItemListAdapter
import com.vk.newsfeed.NewsFooterItem
import sova.ui.holder.BaseHolder
import sova.app.ui.posts.AttachContainerPostDisplayItem
import sova.app.ui.posts.AudioPostDisplayItem
import sova.app.ui.posts.ButtonsPostDisplayItem
import sova.app.ui.posts.CommentPostDisplayItem
import sova.app.ui.posts.CommonAttachmentPostDisplayItem
import sova.app.ui.posts.FeedItem
import sova.app.ui.posts.PostHeaderItem
import sova.app.ui.posts.MarkedAsAdsPostDisplayItem
import sova.app.ui.posts.RepostPostDisplayItem
import sova.app.ui.posts.SignaturePostDisplayItem
import sova.app.ui.posts.TagConfirmationPostDisplayItem
import sova.app.ui.posts.PostTextItem
import sova.app.ui.posts.ThumbsBlockPostDisplayItem

class PostPreviewAdapter : ItemListAdapter<FeedItem, RecyclerView.ViewHolder>() {
    /**
     * The cast holds because onCreateViewHolder returns a PostPreviewViewHolder for every view
     * type. The item fills the view first, and then the holder is given the item.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val h = holder as PostPreviewViewHolder
        getItems()[position].bindView(h.itemView, position)
        h.setItem(getItems()[position])
    }

    /**
     * Ids are positions, so they follow an item's place in the list, not the item.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Types 0 and 12 both build a plain header view.
            0, 12 -> PostPreviewViewHolder(PostHeaderItem.createView(parent.context))
            1 -> PostPreviewViewHolder(NewsFooterItem.createView(parent.context))

            2 -> PostPreviewViewHolder(PostTextItem.createView(parent.context, true))
            3 -> PostPreviewViewHolder(RepostPostDisplayItem.createView(parent.context))
            4 -> PostPreviewViewHolder(CommentPostDisplayItem.createView(parent.context))
            5 -> PostPreviewViewHolder(ThumbsBlockPostDisplayItem.createView(parent.context))
            6 -> PostPreviewViewHolder(AudioPostDisplayItem.createView(parent.context))
            7 -> PostPreviewViewHolder(CommonAttachmentPostDisplayItem.createView(parent.context))
            8 -> PostPreviewViewHolder(SignaturePostDisplayItem.createView(parent.context))
            9 -> PostPreviewViewHolder(AttachContainerPostDisplayItem.createView(parent.context))
            10 -> PostPreviewViewHolder(ButtonsPostDisplayItem.createView(parent.context))
            16 -> PostPreviewViewHolder(TagConfirmationPostDisplayItem.createView(parent.context))

            // Type 20 also uses the header view.
            20 -> PostPreviewViewHolder(PostHeaderItem.createView(parent.context))
            21 -> PostPreviewViewHolder(MarkedAsAdsPostDisplayItem.createView(parent.context))
            else -> PostPreviewViewHolder(View(parent.context)) // возвращаем заглушку, чтоб не падало
        }
    }

    /**
     * The item reports its own type, and the value must be one of the keys handled in
     * onCreateViewHolder. Any other value gets a blank View, which the item's bindView is then
     * given.
     */
    override fun getItemViewType(position: Int): Int {
        return getItems()[position].getViewType()
    }

    /**
     * bind is empty because each item fills its view itself in onBindViewHolder.
     */
    class PostPreviewViewHolder(v: View) : BaseHolder<Any>(v) {
        override fun bind(item: Any) {}
    }
}
