package com.vk.newsfeed.posting.dto

import com.vk.core.serialize.Serializer
import sova.x.attachments.Attachment

/**
 * A new post left in the editor unpublished: its text and attachments, kept by PostingDraftStore
 * until the editor opens it again.
 */
class PostingDraft(val text: String, val attachments: ArrayList<Attachment>) : Serializer.StreamParcelableAdapter() {

    override fun serializeTo(s: Serializer) {
        s.writeString(text)
        s.writeStreamParcelableList(attachments)
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<PostingDraft> = object : Serializer.CreatorAdapter<PostingDraft>() {
            override fun createFromSerializer(s: Serializer): PostingDraft {
                return PostingDraft(s.readString() ?: "", s.readStreamParcelableList(Attachment::class.java.classLoader) ?: arrayListOf())
            }

            override fun newArray(size: Int): Array<PostingDraft?> = arrayOfNulls(size)
        }
    }
}
