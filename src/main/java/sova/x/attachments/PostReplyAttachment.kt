/*
 * Represents a reply to a wall post as an attachment. It keeps the owner, post and reply ids plus
 * a subtitle and a text, serializes all five, and renders the shared common attachment view.
 * getView fills that view's icon, title and subtitle and sets a click listener that opens the post
 * at the reply. text is written and read back but never shown here.
 */
package sova.x.attachments

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.vk.core.serialize.Serializer
import com.vk.dto.newsfeed.Owner
import sova.x.NewsEntry
import sova.x.R
import sova.x.ViewUtils
import sova.x.fragments.PostViewFragment

class PostReplyAttachment(val ownerId: Int,
                          val postId: Int,
                          val replyId: Int,
                          val subtitle: String,
                          val text: String) : Attachment() {

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<PostReplyAttachment> = object : Serializer.CreatorAdapter<PostReplyAttachment>() {
            override fun createFromSerializer(s: Serializer): PostReplyAttachment? {
                // Reads in exactly the order serializeTo writes: ownerId, postId, replyId,
                // subtitle, text; a null string makes the !! throw.
                return PostReplyAttachment(s.readInt(), s.readInt(), s.readInt(), s.readString()!!, s.readString()!!)
            }

            override fun newArray(size: Int): Array<PostReplyAttachment?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun createView(context: Context): View? {
        return getView(context, null)
    }

    override fun getView(context: Context, view: View?): View? {
        // Reuses the given view, otherwise obtains a common one; either must contain the
        // attach_icon, attach_title and attach_subtitle ids.
        val newView = (view ?: obtainView(context, "common"))!!

        val icon = newView.findViewById(R.id.attach_icon) as ImageView
        icon.setImageResource(ViewUtils.resolveAttr(context, R.attr.ic_attach_post))

        val title = newView.findViewById(R.id.attach_title) as TextView
        title.text = context.resources.getString(R.string.attach_wall_post_reply)

        val subtitle = newView.findViewById(R.id.attach_subtitle) as TextView
        subtitle.text = this.subtitle

        newView.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                // Opens the post through a minimal NewsEntry that carries only the ids, an owner
                // with just ownerId, and empty text; setReplyId passes the reply to go to.
                val entry = NewsEntry()
                entry.postId = postId
                entry.ownerId = ownerId
                entry.author = Owner(ownerId, null, null, null)
                entry.text = ""

                PostViewFragment.Builder(entry).setReplyId(replyId).open(context)
            }
        })

        return newView
    }

    override fun toString(): String {
        // Gives wall{ownerId}_{postId}?reply={replyId}, e.g. wall5_10?reply=3.
        return "wall$ownerId" + "_" + postId + "?reply=" + replyId
    }

    override fun serializeTo(s: Serializer) {
        s.writeInt(ownerId)
        s.writeInt(postId)
        s.writeInt(replyId)
        s.writeString(subtitle)
        s.writeString(text)
    }
}
