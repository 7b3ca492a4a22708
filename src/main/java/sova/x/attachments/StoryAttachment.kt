/*
 * Wraps a StoryEntry as an attachment that is serialized through its nested Creator and offers a
 * story link. It builds no view: createView and getView both return null.
 */
package sova.x.attachments

import android.content.Context
import android.view.View
import com.vk.core.serialize.Serializer
import com.vk.dto.stories.model.StoryEntry

class StoryAttachment(val entry: StoryEntry) : Attachment(), Serializer.StreamParcelable {

    companion object {
        @JvmField
        val CREATOR = Creator()
    }

    class Creator : Serializer.CreatorAdapter<StoryAttachment>() {
        override fun newArray(size: Int): Array<StoryAttachment?> = arrayOfNulls(size)
        /**
         * The !! throws if the stream held a null entry.
         */
        override fun createFromSerializer(s: Serializer): StoryAttachment? = StoryAttachment(s.readStreamParcelable<StoryEntry>(StoryEntry::class.java.classLoader)!!)

    }

    val link: String?
        get() {
            // Adds the access key only when it is non-empty; e.g. owner 1 and id 2 give
            // vk.com/story1_2, and with key k give vk.com/story1_2_k.
            return if (entry.accessKey.isNullOrEmpty()) {
                "vk.com/story" + entry.ownerId + "_" + entry.id
            } else {
                "vk.com/story" + entry.ownerId + "_" + entry.id + "_" + entry.accessKey
            }
        }

    override fun serializeTo(s: Serializer) {
        s.writeStreamParcelable(entry)
    }

    override fun createView(context: Context): View? = null
    override fun getView(context: Context, v: View?): View? = null
}
