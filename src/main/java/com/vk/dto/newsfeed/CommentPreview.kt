/*
 * Builds a short preview of a comment from its JSON, pairing prepared text with its author and
 * date, and passes it through the Serializer stream. fromJson looks up the author by from_id in an
 * optional owner map and folds any parsed attachments into the text through
 * AttachmentParser.describe. serializeTo writes text, owner and time, and CREATOR reads them back
 * in that order; owner may be null in both directions.
 */
package com.vk.dto.newsfeed

import android.util.SparseArray
import com.vk.core.serialize.Serializer
import org.json.JSONObject
import android.text.TextUtils
import sova.x.GlobalText
import sova.x.attachments.Attachment
import sova.x.attachments.AttachmentParser

class CommentPreview : Serializer.StreamParcelableAdapter {
    val text: String
    val owner: Owner?
    val time: Int

    constructor(text: String, owner: Owner?, time: Int) : super() {
        this.text = text
        this.owner = owner
        this.time = time
    }

    override fun serializeTo(s: Serializer) {
        s.writeString(text)
        s.writeStreamParcelable(owner)
        s.writeInt(time)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CommentPreview) return false

        if (text != other.text) return false
        if (owner != other.owner) return false
        if (time != other.time) return false

        return true
    }

    override fun hashCode(): Int {
        var result = text.hashCode()
        result = 31 * result + (owner?.hashCode() ?: 0)
        result = 31 * result + time
        return result
    }

    override fun toString(): String {
        return "CommentPreview(text=$text, owner=$owner, time=$time)"
    }

    companion object {
        @JvmField
        val CREATOR = object : Serializer.Creator<CommentPreview> {
            override fun createFromSerializer(s: Serializer): CommentPreview {
                return CommentPreview(s.readString()!!, s.readStreamParcelable(Owner::class.java.classLoader), s.readInt())
            }

            override fun newArray(size: Int): Array<CommentPreview?> {
                return arrayOfNulls(size)
            }
        }

        fun fromJson(obj: JSONObject, owners: SparseArray<Owner>?): CommentPreview {
            // With a null owners map, or with no entry for from_id, owner is null.
            val owner = owners?.get(obj.optInt("from_id"))
            val date = obj.optInt("date")
            var text = obj.optString("text")
            // hasText is taken before GlobalText.prepare, so it reflects the raw JSON text rather
            // than the prepared one.
            val hasText = !TextUtils.isEmpty(text)
            text = GlobalText.prepare(text)

            // Attachments are described in text when the text is empty or has to be kept alongside them
            if ((text.isEmpty() || hasText) && obj.has("attachments")) {
                val attachmentsJson = obj.optJSONArray("attachments")
                var attachments: MutableList<Attachment>? = null
                if (attachmentsJson != null) {
                    attachments = ArrayList<Attachment>(attachmentsJson.length())
                    for (i in 0 until attachmentsJson.length()) {
                        // Entries that are not JSON objects are skipped, so one bad entry does not
                        // fail the whole preview.
                        val item = attachmentsJson.optJSONObject(i) ?: continue
                        attachments.add(AttachmentParser.parse(item, owners))
                    }
                }
                // If no entry parsed, the prepared text is kept. With raw text, the description
                // follows it on a new line, e.g. "hi" and description D become "hi\nD"; otherwise
                // the description replaces the text.
                if (attachments != null && !attachments.isEmpty()) {
                    text = if (hasText) {
                        text + "\n" + AttachmentParser.describe(attachments)
                    } else {
                        AttachmentParser.describe(attachments)
                    }
                }
            }
            return CommentPreview(text, owner, date)
        }
    }
}
