/*
 * Renders a situational suggest of type "fixed" as a feed row, and hides the row for null or any
 * other type. bind picks the round or default image view from the image's isRound flag and fills
 * the title and action text. It shows the friends block only when photos or friends text are
 * present. Taps on the close image and on the root view both reach onClick, which casts the bound
 * item back and reports it to the listener as a close or a click.
 */
package com.vk.newsfeed.holders

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.core.util.Screen
import com.vk.dto.newsfeed.SituationalSuggest
import com.vk.extensions.isVisible
import com.vk.imageloader.view.VKImageView
import sova.ui.holder.BaseHolder
import sova.x.R
import sova.x.ui.PhotoStripView

class SituationalSuggestHolder(parent: ViewGroup, private val listener: SituationalSuggestListener)
    : BaseHolder<Any>(R.layout.holder_situational_suggest, parent), View.OnClickListener {

    private val defaultImage: VKImageView = itemView.findViewById(R.id.publish_suggest_default_image)
    private val roundedImage: VKImageView = itemView.findViewById(R.id.publish_suggest_rounded_image)
    private val titleText: TextView = itemView.findViewById(R.id.publish_suggest_title_text)
    private val actionText: TextView = itemView.findViewById(R.id.publish_suggest_action_text)
    private val photoStrip: PhotoStripView = itemView.findViewById(R.id.publish_suggest_photo_strip_view)
    private val friendsText: TextView = itemView.findViewById(R.id.publish_suggest_friends_text)
    private val friendsLayout: ViewGroup = itemView.findViewById(R.id.situational_suggest_friends_layout)

    init {
        val closeImage = itemView.findViewById<View>(R.id.publish_suggest_close_image)
        closeImage.setOnClickListener(this)
        val rootLayout = itemView.findViewById<View>(R.id.publish_suggest_root_view)
        rootLayout.setOnClickListener(this)
        photoStrip.setOverlapOffset(0.80f)
        photoStrip.setPadding(Screen.dpToPx(1.5f))
    }

    override fun bind(item: Any?) {
        // A null item is accepted through the nullable cast; a non-null item of another type
        // throws ClassCastException.
        val suggest = item as SituationalSuggest?
        if (suggest == null || suggest.type != "fixed") {
            itemView.isVisible = false
            return
        }
        itemView.isVisible = true
        // A missing image counts as not round, so the default view is used.
        val rounded = suggest.image?.isRound ?: false
        defaultImage.isVisible = !rounded
        roundedImage.isVisible = rounded
        (if (rounded) roundedImage else defaultImage).load(suggest.image?.url)

        titleText.text = suggest.title
        actionText.text = suggest.actionText

        photoStrip.isVisible = !suggest.friendsPhotos.isNullOrEmpty()
        friendsText.isVisible = !suggest.friendsText.isNullOrEmpty()
        // Reads the visibility set just above, so the layout shows if either part exists. For
        // example, empty photos with the text "2 friends" shows the layout with only the text.
        friendsLayout.isVisible = photoStrip.isVisible || friendsText.isVisible
        if (suggest.friendsPhotos != null) {
            photoStrip.setPhotos(suggest.friendsPhotos)
        }
        // Assigned even when null, so a reused row does not keep the text of an earlier suggest.
        friendsText.text = suggest.friendsText
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // item is the value last passed to bind, cast back to a nullable suggest.
            R.id.publish_suggest_close_image -> listener.onSuggestClose(item as SituationalSuggest?)
            R.id.publish_suggest_root_view -> listener.onSuggestClick(item as SituationalSuggest?)
        }
    }
}
