package sova.app.ui.posts

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/*
 * The row views of a post's parts that a post list makes before the part's FeedItem fills them
 * (applyLayout): a text row, a row of views side by side, a frame for an attachment.
 */

private fun <V : View> row(view: V): V {
    view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    return view
}

/** The header of the post a repost shows. */
class RepostPostDisplayItem { companion object { @JvmStatic fun createView(context: Context): View = PostHeaderItem.createView(context) } }

/** A comment under the post. */
class CommentPostDisplayItem { companion object { @JvmStatic fun createView(context: Context): View = row(TextView(context)) } }

/** The post's photos and videos as one block of thumbs. */
class ThumbsBlockPostDisplayItem { companion object { @JvmStatic fun createView(context: Context): View = row(FrameLayout(context)) } }

/** An audio track of the post. */
class AudioPostDisplayItem { companion object { @JvmStatic fun createView(context: Context): View = row(TextView(context)) } }

/** Any other attachment of the post. */
class CommonAttachmentPostDisplayItem { companion object { @JvmStatic fun createView(context: Context): View = row(FrameLayout(context)) } }

/** The post's signature: the author who signed a community post. */
class SignaturePostDisplayItem { companion object { @JvmStatic fun createView(context: Context): View = row(TextView(context)) } }

/** A frame that holds one attachment's own view. */
class AttachContainerPostDisplayItem { companion object { @JvmStatic fun createView(context: Context): View = row(FrameLayout(context)) } }

/** The post's buttons side by side. */
class ButtonsPostDisplayItem { companion object { @JvmStatic fun createView(context: Context): View = row(LinearLayout(context)) } }

/** The note that the post is an ad. */
class MarkedAsAdsPostDisplayItem { companion object { @JvmStatic fun createView(context: Context): View = row(TextView(context)) } }

/** The question whether the user is the one tagged on the post's photo, with its answers. */
class TagConfirmationPostDisplayItem { companion object { @JvmStatic fun createView(context: Context): View = row(LinearLayout(context)) } }
